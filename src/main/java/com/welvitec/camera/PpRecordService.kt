package com.welvitec.camera

// PLACEHOLDER (skeleton): to be written under issue 11.
object PpRecordServiceHolder
class PpRecordService : android.app.Service() {
  override fun onBind(intent: android.content.Intent?): android.os.IBinder? = null
  companion object {
    fun setNotice(title: String, text: String) = Unit
    fun updateForegroundNotice(note: String) = Unit
    fun setTitle(title: String?) = Unit
    fun setDescription(description: String?) = Unit
  }
}
