/*
 * Returns the KType of non-null PpCameraView each time it is invoked.
 */
package com.welvitec.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object CameraViewTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<PpCameraView>()
}
