/*
 * Hosts the React Native app behind a privacy-consent check. Launches without consent are
 * redirected to PrivacyGateActivity. Separately, the delegate's loadApp refuses to start the JS
 * app until PrivacyGateActivity.isAccepted is true. Launches with consent set up
 * OceanConvertInitializer and show the splash screen.
 */
package cn.welvitec.app

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.welvitec.camera.ProcessState
import com.welvitec.camera.ConfigChangeLogger

/**
 * 主 Activity。
 *
 * 隐私协议控制：
 * - 未同意隐私协议时，delegate 的 loadApp 跳过 super.loadApp()，JS bundle 不加载
 * - onCreate 中跳转 PrivacyGateActivity 并结束当前 Activity
 * - 已同意：super.loadApp() 正常执行
 */
class MainActivity : ReactActivity() {

    /** 未同意隐私协议时拦截 loadApp */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        val componentName = mainComponentName
        val fabricEnabled = com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
        val ctx = this

        // A refused load leaves the activity with no React root view; the base delegate is then
        // handed to the Expo wrapper.
        return object : com.facebook.react.defaults.DefaultReactActivityDelegate(ctx, componentName, fabricEnabled) {
            override fun loadApp(mainComponentName: String) {
                if (PrivacyGateActivity.isAccepted(ctx)) {
                    super.loadApp(mainComponentName)
                }
            }
        }.let { base -> expo.modules.ReactActivityDelegateWrapper(ctx, false, base) }
    }

    override fun getMainComponentName(): String = "main"

    override fun invokeDefaultOnBackPressed() {
        // Android 11 及以下：先尝试把任务移到后台，失败时走默认处理
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
            // moveTaskToBack(false) only succeeds when this activity is the root of its task;
            // otherwise it returns false and the default back handling runs.
            if (!this.moveTaskToBack(false)) {
                super.invokeDefaultOnBackPressed()
            }
        } else {
            super.invokeDefaultOnBackPressed()
        }
    }

    // 全局固定字体缩放为 0.92
    override fun getResources(): android.content.res.Resources {
        val res = super.getResources()
        // The copy is changed and written back into the shared Resources on every call, so a
        // system font scale of 1.3 still renders text at 0.92.
        val config = android.content.res.Configuration(res.configuration)
        config.fontScale = 0.92f
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        setTheme(R.style.AppTheme)
        // 不恢复保存的实例状态
        super.onCreate(null)
        ConfigChangeLogger.install(application)
        // 未同意隐私协议：跳转 PrivacyGateActivity 并结束当前 Activity
        if (!PrivacyGateActivity.isAccepted(this)) {
            val intent = android.content.Intent(this, PrivacyGateActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this activity's task, so pressing back
            // from the gate cannot return here.
            intent.addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            startActivity(intent)
            finish()
            return
        }
        OceanConvertInitializer.ensureInitialized(applicationContext, this)

        SplashScreenHelper.show(this)
    }

    override fun onResume() {
        super.onResume()
        // 录像期间保持屏幕常亮
        val activeSession = ProcessState.session
        if (activeSession?.isRecording() == true) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
