/* Stand-in for React Native's Arguments and WritableMap: a plain ordered map. */
package com.facebook.react.bridge

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putDouble(key: String, value: Double) {
    put(key, value)
  }

  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putBoolean(key: String, value: Boolean) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()
}
