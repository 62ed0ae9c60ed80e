/*
 * Stand-in for Expo's ReactNativeHostWrapper: a host that takes its packages from the wrapped host
 * and, when the app starts, also creates this project's Expo modules (listed in
 * ExpoModulesPackageList), runs their OnCreate, mounts their views on request, and runs their
 * OnDestroy when the activity that started them is destroyed.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) : ReactNativeHost(application) {
  class ExpoModule(val module: Module, val definition: ModuleDefinitionData)

  override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()

  override fun getJSMainModuleName(): String = host.getJSMainModuleName()

  override fun getPackages(): List<ReactPackage> = host.getPackages()

  override val isNewArchEnabled: Boolean get() = host.isNewArchEnabled

  var appContext: AppContext? = null
    private set
  val expoModules = LinkedHashMap<String, ExpoModule>()

  override fun startApp(activity: Activity) {
    super.startApp(activity)
    if (appContext != null) return
    val context = AppContext(reactContext) { reactContext?.currentActivity }
    appContext = context
    ExpoModulesPackageList.getModulesList().forEach { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = context
      val definition = module.definition()
      expoModules[definition.name] = ExpoModule(module, definition)
      definition.onCreate.forEach { it() }
    }
  }

  override fun destroyApp(activity: Activity) {
    if (reactContext?.currentActivity === activity) {
      expoModules.values.forEach { expo -> expo.definition.onDestroy.forEach { it() } }
      expoModules.clear()
      appContext = null
    }
    super.destroyApp(activity)
  }

  /** Creates the module's view and adds it to the activity's content, as a rendered component would be. */
  fun mountView(moduleName: String, activity: Activity): View {
    val definition = expoModules.getValue(moduleName).definition.views.first()
    val view = definition.create(activity, appContext!!)
    activity.requireViewById<ViewGroup>(android.R.id.content).addView(view, 0)
    return view
  }

  @Suppress("UNCHECKED_CAST")
  fun setViewProp(moduleName: String, view: View, prop: String, value: Any?) {
    val definition = expoModules.getValue(moduleName).definition.views.first() as ViewDefinition<View>
    val (type, setter) = definition.props.getValue(prop)
    setter(view, expo.modules.kotlin.modules.FunctionDefinition.convert(value, type))
  }

  companion object {
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost = object : ReactHost {}
  }
}
