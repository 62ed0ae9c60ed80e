/*
 * Sets up the process-wide React Native host, wrapped for Expo, with developer support and the new
 * architecture turned off. Five app-specific packages are appended to the autolinked package list.
 * onCreate registers two icon fonts, sets the release level, loads React Native, and then forwards
 * creation to Expo's lifecycle dispatcher; configuration changes are forwarded the same way.
 */
package cn.welvitec.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import com.facebook.react.common.assets.ReactFontManager

class MainApplication : Application(), com.facebook.react.ReactApplication {

    override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
        this,
        object : DefaultReactNativeHost(this) {
            override fun getUseDeveloperSupport(): Boolean = false

            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

            override fun getPackages(): List<ReactPackage> =
                PackageList(this).packages.apply {
                    add(RestartPackage())
                    add(OceanConvertPackage())
                    add(PrivacyGatePackage())
                    add(SplashOverlayPackage())
                    add(WatermarkPackage())
                }

            override val isNewArchEnabled: Boolean = false

        }
    )

    /**
     * Calls createReactHost with reactNativeHost on each access of this getter.
     */
    override val reactHost: com.facebook.react.ReactHost
        get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        try {
            val mgr = ReactFontManager.getInstance()
            // If the first font asset fails to load, the exception also skips the second. Any
            // failure is swallowed, so startup continues without the fonts.
            mgr.addCustomFont("material-community", android.graphics.Typeface.createFromAsset(assets, "fonts/MaterialCommunityIcons.ttf"))
            mgr.addCustomFont("ionicons", android.graphics.Typeface.createFromAsset(assets, "fonts/Ionicons.ttf"))
        } catch (e: Exception) {}
        val reactNativeReleaseLevel = try {
            // "stable".uppercase() is "STABLE", and the fallback is also STABLE, so the release
            // level is STABLE either way.
            ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
            ReleaseLevel.STABLE
        }
        com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.releaseLevel = reactNativeReleaseLevel
        ReactNativeApplicationEntryPoint.loadReactNative(this)
        ApplicationLifecycleDispatcher.onApplicationCreate(this)
    }
}
