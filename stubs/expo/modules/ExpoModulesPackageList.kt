/* Stand-in for the module list that Expo's autolinking generates into the app: this project's two Expo modules. */
package expo.modules

import com.welvitec.camera.ProcessState
import com.welvitec.scangun.PpScangunModule
import expo.modules.kotlin.modules.Module

object ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> = listOf(ProcessState::class.java, PpScangunModule::class.java)
}
