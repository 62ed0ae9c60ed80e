/*
 * Starts the app under Robolectric and plays the JavaScript side from a call file, one call per
 * line: `<module> <method> <JSON arguments…>` calls a React Native module method or an Expo
 * function; `mount <module>` mounts an Expo module's view, `prop <module> <name> <JSON>` sets one of
 * its props, `key <module> <text or KEYCODE_…>…` types on it as an external keyboard, `dialog` shows
 * the black content dialog, and `wait <ms>` lets background work and the main looper run. Results,
 * promise settlements, events, activities started and the app's log lines are printed. Run: see README.
 */
package example

import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import cn.welvitec.app.MainActivity
import cn.welvitec.app.PrivacyGateActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactMethod
import expo.modules.ReactNativeHostWrapper
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {
  private val views = HashMap<String, View>()
  private var logged = 0

  @Test
  fun start() {
    Host.prepare()
    var main = Robolectric.buildActivity(MainActivity::class.java).setup()
    if (main.get().isFinishing) {
      val gate = Robolectric.buildActivity(PrivacyGateActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
      println("PrivacyGateActivity shown; agree")
      gate.get().requireViewById<View>(cn.welvitec.app.R.id.privacy_agree).performClick()
      main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(gate.get()).nextStartedActivity).setup()
    }
    val activity = main.get()
    println("MainActivity up: ${activity.localClassName}")
    val host = (activity.application as ReactApplication).reactNativeHost as ReactNativeHostWrapper
    host.reactContext!!.eventListeners += { name, data -> println("event $name $data") }
    host.appContext!!.eventListeners += { name, data -> println("event $name $data") }
    File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
      println("> $line")
      val words = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|\\[[^\\]]*]|\\S+").findAll(line).map { it.value }.toList()
      val args = words.drop(2).map { JSONTokener(it).nextValue() }
      when (words[0]) {
        "wait" -> repeat(words[1].toInt() / 10) {
          Thread.sleep(10)
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        "mount" -> views[words[1]] = host.mountView(words[1], activity)
        "prop" -> host.setViewProp(words[1], views.getValue(words[1]), words[2], JSONTokener(words[3]).nextValue())
        "key" -> words.drop(2).forEach { typeKeys(views.getValue(words[1]), it) }
        "dialog" -> Host.showDialog(activity)
        else -> {
          val rn = host.nativeModules[words[0]]
          if (rn != null) {
            val method = rn.javaClass.methods.first { it.name == words[1] && it.isAnnotationPresent(ReactMethod::class.java) }
            val promise = Host.Printer(words[1])
            var next = 0
            val values = method.parameterTypes.map { type ->
              if (type == com.facebook.react.bridge.Promise::class.java) promise else Host.convert(args.getOrNull(next++), type)
            }
            val result = method.invoke(rn, *values.toTypedArray())
            if (method.returnType != Void.TYPE) println("-> $result")
          } else {
            val function = host.expoModules.getValue(words[0]).definition.functions.getValue(words[1])
            function.call(args, Host.Printer(words[1]))
          }
        }
      }
      shadowOf(Looper.getMainLooper()).idle()
      printLogs()
      generateSequence { shadowOf(activity.application).nextStartedActivity }.forEach { println("started ${it.component?.className ?: it.action} flags=0x%x".format(it.flags)) }
    }
  }

  /** Types a word as key down and up events from an external keyboard, or one KEYCODE_ name. */
  private fun typeKeys(view: View, word: String) {
    val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
    val events = if (word.startsWith("KEYCODE_")) {
      val code = KeyEvent.keyCodeFromString(word)
      arrayOf(KeyEvent(KeyEvent.ACTION_DOWN, code), KeyEvent(KeyEvent.ACTION_UP, code))
    } else {
      map.getEvents(word.toCharArray())
    }
    events.forEach { view.dispatchKeyEventPreIme(Host.external(it)) }
  }

  private fun printLogs() {
    val logs = ShadowLog.getLogs()
    logs.drop(logged).filter { it.tag in Host.tags }.forEach { println("log ${it.tag}: ${it.msg}${it.throwable?.let { t -> " ($t)" } ?: ""}") }
    logged = logs.size
  }
}
