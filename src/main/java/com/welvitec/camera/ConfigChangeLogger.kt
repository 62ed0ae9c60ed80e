/*
 * Logs activity lifecycle events and screen broadcasts to TraceLogger, so that an activity being
 * recreated can be traced to the configuration fields that changed. install registers one
 * lifecycle callback object and one screen receiver. The callbacks feed handleCreated,
 * handleResumed and handleDestroyed, which store copies of each Configuration. handleDestroyed
 * records the destroyed activity's name, time, mask and last snapshot in volatile fields, and the
 * next handleCreated reads them to decide whether it is a relaunch. A weak per-activity map keeps
 * the latest snapshot so that resume can log what changed, and the helper functions turn configs,
 * masks, displays and power state into single log lines.
 */
package com.welvitec.camera

import app.camera.TraceLogger

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Display
import android.view.WindowManager

import java.util.WeakHashMap

/**
 * 跟踪配置变化与屏幕状态。
 *
 * 1. Activity 生命周期 + Configuration diff：destroyed→created 前后的 prev/now 配置对比能追出是哪一项
 *    变化导致 Activity 重建（density/orientation/屏幕尺寸dp/colorMode 等）；resume 时也输出与上次快照的 diff。
 * 2. 屏幕开关 / 解锁广播：记录电源、电量、常亮设置与各显示器状态。
 *
 * 所有事件以 "host" 为 tag 写进 TraceLogger。
 */
internal object ConfigChangeLogger {
    /**
     * Double-checked guard: it is volatile so the unlocked check in install sees the write made
     * inside the synchronized block.
     */
    @Volatile
    private var installed = false

    // 上一个 destroyed activity 的快照：用来判断下一次 created 是不是配置变化导致的重建
    @Volatile
    private var lastActivityName = ""
    /**
     * Zero means no activity has been destroyed yet, and handleCreated requires a value above zero
     * before it treats a create as a relaunch.
     */
    @Volatile
    private var lastDestroyedAt = 0L
    /**
     * Read from isChangingConfigurations at destroy time; false if that call threw.
     */
    @Volatile
    private var lastChangingConfig = false
    /**
     * Read from changingConfigurations at destroy time; zero if that call threw.
     */
    @Volatile
    private var lastConfigMask = 0
    /**
     * The snapshot stored at the destroyed activity's last create or resume, not its config at
     * destroy, so a relaunch diff compares the last seen config with the new instance's config.
     */
    @Volatile
    private var lastConfig: Configuration? = null

    // 每个 activity 当前生效的 configuration，用于 resume 时产出 prev→now diff（覆盖未重建的config变化）
    private val configByActivity = WeakHashMap<Activity, Configuration>()

    /**
     * List order sets the order of names in describeMask output, and the union of all flags marks
     * which bits count as known; Int.MIN_VALUE is the top bit alone, so it is tested like any
     * single-bit flag.
     */
    private val CONFIG_FLAG_NAMES = listOf(
        ActivityInfo.CONFIG_MCC to "mcc",
        ActivityInfo.CONFIG_MNC to "mnc",
        ActivityInfo.CONFIG_LOCALE to "locale",
        ActivityInfo.CONFIG_TOUCHSCREEN to "touchscreen",
        ActivityInfo.CONFIG_KEYBOARD to "keyboard",
        ActivityInfo.CONFIG_KEYBOARD_HIDDEN to "keyboardHidden",
        ActivityInfo.CONFIG_NAVIGATION to "navigation",
        ActivityInfo.CONFIG_ORIENTATION to "orientation",
        ActivityInfo.CONFIG_SCREEN_LAYOUT to "screenLayout",
        ActivityInfo.CONFIG_UI_MODE to "uiMode",
        ActivityInfo.CONFIG_SCREEN_SIZE to "screenSize",
        ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE to "smallestScreenSize",
        ActivityInfo.CONFIG_DENSITY to "density",
        ActivityInfo.CONFIG_LAYOUT_DIRECTION to "layoutDirection",
        ActivityInfo.CONFIG_COLOR_MODE to "colorMode",
        // 框架隐藏的标志位，SDK 中没有对应常量
        0x20000000 to "windowConfiguration",
        ActivityInfo.CONFIG_FONT_SCALE to "fontScale",
        Int.MIN_VALUE to "assetsPaths",
    )

    /**
     * Can be called more than once; only the first completed call registers anything.
     */
    fun install(app: Application) {
        // Fast path without taking the lock.
        if (installed) return
        synchronized(this) {
            // Checked again under the lock so two threads racing past the first check cannot
            // register twice.
            if (installed) return
            TraceLogger.attach(app)
            // Each registration is wrapped on its own, so a failure in one still lets the other
            // run; only the exception message is logged.
            runCatching { app.registerActivityLifecycleCallbacks(LifecycleCallbacks()) }
                .onFailure { TraceLogger.log("host", "install lifecycle callbacks failed: ${it.message}") }
            runCatching {
                val receiver = ScreenStateReceiver(app)
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_USER_PRESENT)
                }
                // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older levels
                // use the two-argument overload, whose lint warning is suppressed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    app.registerReceiver(receiver, filter)
                }
            }.onFailure { TraceLogger.log("host", "install screen receiver failed: ${it.message}") }
            // Set even when a registration failed, so failed registrations are not retried by
            // later calls.
            installed = true
            TraceLogger.log("host", "install sdk=${Build.VERSION.SDK_INT} release=${Build.VERSION.RELEASE} model=${Build.MODEL}")
        }
    }

    /**
     * Each handler runs inside runCatching, so an exception while logging is swallowed and never
     * reaches the activity's lifecycle; started and save-state events are ignored.
     */
    private class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            runCatching { handleCreated(activity) }
        }

        override fun onActivityDestroyed(activity: Activity) {
            runCatching { handleDestroyed(activity) }
        }

        override fun onActivityResumed(activity: Activity) {
            runCatching { handleResumed(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            runCatching { logState(activity, "paused") }
        }

        override fun onActivityStopped(activity: Activity) {
            runCatching { logState(activity, "stopped") }
        }

        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }

    /**
     * Uses the stored Application rather than the receive context, and passes no activity, so
     * screen lines never include keepScreenOn.
     */
    private class ScreenStateReceiver(private val application: Application) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or action, or any other action, is dropped without logging.
            val action = intent?.action ?: return
            val tag = when (action) {
                Intent.ACTION_SCREEN_OFF -> "screen_off"
                Intent.ACTION_SCREEN_ON -> "screen_on"
                Intent.ACTION_USER_PRESENT -> "user_present"
                else -> return
            }
            TraceLogger.log("host", "$tag ${describeWindowState(application, null)} ${describeDisplays(application)}")
        }
    }

    /**
     * Paused and stopped lines show the mask and changing flag as they read at that moment, with
     * failures shown as 0 and false.
     */
    private fun logState(activity: Activity, tag: String) {
        val mask = changingConfigMask(activity)
        TraceLogger.log(
            "host",
            "$tag ${activity.javaClass.simpleName} mask=0x${Integer.toHexString(mask)}(${describeMask(mask)}) changing=${runCatching { activity.isChangingConfigurations }.getOrDefault(false)} ${describeWindowState(activity, activity)}",
        )
    }

    private fun handleCreated(activity: Activity) {
        val name = activity.javaClass.simpleName
        // Copied with the Configuration copy constructor so the stored snapshot stays fixed when
        // the resources' configuration is later updated.
        val config = Configuration(activity.resources.configuration)
        // Seeds the snapshot that the first resume compares against.
        configByActivity[activity] = config
        val gapMs = System.currentTimeMillis() - lastDestroyedAt
        // A relaunch needs the same simple class name, an earlier destroy and a gap of 0 to 15000
        // ms inclusive. For example, destroyed at t=1000 and created at t=1400 gives gap 400,
        // which counts; a gap of 15001, or a negative gap after the clock moves back, does not.
        val isRelaunch = name == lastActivityName && lastDestroyedAt > 0 && gapMs in 0..15_000

        if (isRelaunch) {
            // The diff uses lastConfig, so it reads no-prev-snapshot when the destroyed activity
            // had no stored snapshot.
            val why = if (lastChangingConfig) {
                "config-change mask=0x${Integer.toHexString(lastConfigMask)}(${describeMask(lastConfigMask)}) diff=${diffConfigs(lastConfig, config)}"
            } else {
                "destroyed-without-config-change"
            }
            // Logged before the created line, so the reason comes first in the trace.
            TraceLogger.log("host", "relaunch $name gap=${gapMs}ms why=$why")
        }
        TraceLogger.log(
            "host",
            "created $name ${configSummary(config)} ${describeWindowState(activity, null)} ${describeDisplays(activity)}",
        )
    }

    /**
     * prev is the snapshot from create or the previous resume, so this diff shows config changes
     * the activity took without being recreated; a first resume right after create normally shows
     * none.
     */
    private fun handleResumed(activity: Activity) {
        val config = Configuration(activity.resources.configuration)
        val prev = configByActivity[activity]
        // Replaced on every resume, so each diff only spans the time since the last create or
        // resume.
        configByActivity[activity] = config
        TraceLogger.log(
            "host",
            "resumed ${activity.javaClass.simpleName} cfgDiff=${diffConfigs(prev, config)} ${describeWindowState(activity, activity)} ${describeDisplays(activity)}",
        )
    }

    private fun handleDestroyed(activity: Activity) {
        val name = activity.javaClass.simpleName
        val changingConfig = runCatching { activity.isChangingConfigurations }.getOrDefault(false)
        val mask = changingConfigMask(activity)
        // Removed so the map drops the entry at once; prev may be null if create was never seen.
        val prev = configByActivity.remove(activity)
        // The diff from prev to now shows what changed since the last snapshot, up to the moment
        // of destroy.
        val now = Configuration(activity.resources.configuration)

        // Written before the log call so the next create can read them; each field is volatile on
        // its own, and the five are not updated as one unit.
        lastActivityName = name
        lastDestroyedAt = System.currentTimeMillis()
        lastChangingConfig = changingConfig
        lastConfigMask = mask
        lastConfig = prev

        TraceLogger.log(
            "host",
            "destroyed $name changing=$changingConfig mask=0x${Integer.toHexString(mask)}(${describeMask(mask)}) diff=${diffConfigs(prev, now)}" +
                if (changingConfig) " prev[${prev?.let { configSummary(it) } ?: "none"}] now[${configSummary(now)}]" else "",
        )
        // Only config-change destroys go to ProcessState.setRecreateInfo, carrying the same timestamp stored
        // in lastDestroyedAt.
        if (changingConfig) {
            ProcessState.setRecreateInfo(mask, lastDestroyedAt)
        }
    }

    /**
     * Falls back to 0 if the call throws, and describeMask renders 0 as none.
     */
    private fun changingConfigMask(activity: Activity): Int =
        runCatching { activity.changingConfigurations }.getOrDefault(0)

    /**
     * Compares a fixed set of fields and emits name:old→new for each one that differs, in the
     * order of the add calls, joined by commas. For example, if density goes from 420 to 480 and
     * font scale from 1.0 to 1.15, the result is fontScale:1.0→1.15,densityDpi:420→480; if nothing
     * differs it returns none.
     */
    private fun diffConfigs(old: Configuration?, new: Configuration): String {
        if (old == null) return "no-prev-snapshot"
        val diffs = mutableListOf<String>()
        // Uses != on boxed values, so numbers compare by value and composite fields are compared
        // as built strings.
        fun add(name: String, a: Any?, b: Any?) {
            if (a != b) diffs.add("$name:$a→$b")
        }
        add("mcc", old.mcc, new.mcc)
        add("mnc", old.mnc, new.mnc)
        // The whole locale list is compared as one tag string, so a reordering also counts as a
        // change.
        add("locale", old.locales.toLanguageTags(), new.locales.toLanguageTags())
        add("fontScale", old.fontScale, new.fontScale)
        add("densityDpi", old.densityDpi, new.densityDpi)
        add("orientation", old.orientation, new.orientation)
        // Width and height are joined into one entry, so a rotation from 411x891 to 891x411 yields
        // a single screenDp item.
        add("screenDp", "${old.screenWidthDp}x${old.screenHeightDp}", "${new.screenWidthDp}x${new.screenHeightDp}")
        add("smallestDp", old.smallestScreenWidthDp, new.smallestScreenWidthDp)
        add("screenLayout", "0x${Integer.toHexString(old.screenLayout)}", "0x${Integer.toHexString(new.screenLayout)}")
        add("uiMode", "0x${Integer.toHexString(old.uiMode)}", "0x${Integer.toHexString(new.uiMode)}")
        add("keyboard", "${old.keyboard}/${old.keyboardHidden}", "${new.keyboard}/${new.keyboardHidden}")
        add("navigation", old.navigation, new.navigation)
        add("touchscreen", old.touchscreen, new.touchscreen)
        // colorMode only exists from API 26, so older devices never report it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add("colorMode", old.colorMode, new.colorMode)
        }
        return if (diffs.isEmpty()) "none" else diffs.joinToString(",")
    }

    /**
     * Produces fixed-order key=value pairs separated by spaces; colorMode prints 0 below API 26 so
     * the field is always present.
     */
    private fun configSummary(config: Configuration): String = buildString {
        append("dpi=").append(config.densityDpi)
        append(" loc=").append(config.locales.toLanguageTags())
        append(" ori=").append(config.orientation)
        append(" dp=").append(config.screenWidthDp).append("x").append(config.screenHeightDp)
        append(" small=").append(config.smallestScreenWidthDp)
        append(" layout=0x").append(Integer.toHexString(config.screenLayout))
        append(" ui=0x").append(Integer.toHexString(config.uiMode))
        append(" kb=").append(config.keyboard).append("/").append(config.keyboardHidden)
        append(" nav=").append(config.navigation)
        append(" touch=").append(config.touchscreen)
        append(" mcc=").append(config.mcc).append(" mnc=").append(config.mnc)
        append(" colorMode=").append(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) config.colorMode else 0)
    }

    private fun describeDisplays(context: Context): String {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            ?: return "displays=?"
        val displays = runCatching { dm.displays }.getOrDefault(emptyArray())
        val dpi = runCatching { context.resources.displayMetrics.densityDpi }.getOrDefault(-1)
        return displays.joinToString(",", prefix = "displays(dpi=$dpi)=[", postfix = "]") { d ->
            val state = when (d.state) {
                Display.STATE_ON -> "on"
                Display.STATE_OFF -> "off"
                Display.STATE_DOZE -> "doze"
                Display.STATE_DOZE_SUSPEND -> "dozeSuspend"
                Display.STATE_ON_SUSPEND -> "onSuspend"
                Display.STATE_VR -> "vr"
                else -> d.state.toString()
            }
            // A display whose mode cannot be read shows ? for its resolution.
            val mode = runCatching { d.mode }.getOrNull()
            val res = mode?.let { "${it.physicalWidth}x${it.physicalHeight}@${it.refreshRate}Hz" } ?: "?"
            "${d.displayId}:$res/rot${d.rotation}/$state"
        }
    }

    private fun describeWindowState(context: Context, activity: Activity?): String {
        val builder = StringBuilder()
        // 任一查询抛异常时保留已写入的部分
        runCatching {
            with(builder) {
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // A missing PowerManager appends null for both power fields.
                append("interactive=").append(pm?.isInteractive)
                append(" powerSave=").append(pm?.isPowerSaveMode)

                // Registering a null receiver only returns the sticky battery intent, so nothing
                // has to be unregistered; a null result skips the battery fields.
                val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                if (batteryIntent != null) {
                    val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    val plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                    // Integer percent, truncated: level 45 of 100 gives 45, and level 3 of 4 gives
                    // 75; when scale is 0 or less, the raw level is shown.
                    append(" battery=").append(if (scale > 0) level * 100 / scale else level).append('%')
                    // Plug values not listed here, or a combination of them, print as the raw
                    // number.
                    val source = when (plugged) {
                        BatteryManager.BATTERY_PLUGGED_AC -> "ac"
                        BatteryManager.BATTERY_PLUGGED_USB -> "usb"
                        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
                        0 -> "no"
                        else -> plugged.toString()
                    }
                    append(" plugged=").append(source)
                }

                val resolver = context.contentResolver
                // Each setting falls back to -1 when it is absent.
                append(" sleepTimeout=").append(
                    Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1),
                )
                append(" stayOnPlugged=").append(
                    Settings.Global.getInt(resolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, -1),
                )
                append(" sysFontScale=").append(Settings.System.getFloat(resolver, Settings.System.FONT_SCALE, -1f))

                if (activity != null) {
                    // Treated as 0, so keepScreenOn shows false, when the window or its attributes
                    // are missing or the call throws.
                    val flags = runCatching { activity.window?.attributes?.flags }.getOrNull() ?: 0
                    append(" keepScreenOn=").append(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
                }
                // Appended whether or not an activity was passed in.
                append(" viewKeepAwake=").append(CameraPreviewController.isKeepScreenOn())
            }
        }
        return builder.toString()
    }

    /**
     * For example, mask 0x480 sets the orientation (0x80) and screenSize (0x400) bits and gives
     * orientation+screenSize.
     */
    private fun describeMask(mask: Int): String {
        if (mask == 0) return "none"
        val names = mutableListOf<String>()
        // known collects the union of every listed flag over the full loop, so the extra bits are
        // computed only after all entries are seen.
        var known = 0
        for ((flag, name) in CONFIG_FLAG_NAMES) {
            known = known or flag
            if (mask and flag != 0) names.add(name)
        }
        // Set bits that match no listed flag are not dropped; they are reported together as
        // other:0x followed by their hex value.
        val extra = mask and known.inv()
        if (extra != 0) names.add("other:0x${Integer.toHexString(extra)}")
        return names.joinToString("+")
    }
}
