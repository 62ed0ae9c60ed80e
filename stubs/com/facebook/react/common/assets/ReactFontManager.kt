/* Stand-in for React Native's ReactFontManager: keeps custom typefaces by family name. */
package com.facebook.react.common.assets

import android.graphics.Typeface

class ReactFontManager private constructor() {
  private val fonts = HashMap<String, Typeface>()

  fun addCustomFont(fontFamily: String, typeface: Typeface) {
    fonts[fontFamily] = typeface
  }

  fun getTypeface(fontFamily: String): Typeface? = fonts[fontFamily]

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic fun getInstance(): ReactFontManager = instance
  }
}
