package com.welvitec.camera

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

// PLACEHOLDER (skeleton): to be written under issue 10.
class PpCameraView(context: Context, appContext: AppContext) : ExpoView(context, appContext)
