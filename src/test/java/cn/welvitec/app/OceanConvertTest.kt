/*
 * Checks OceanConvertInitializer and OceanConvertModule through the messages they log under the
 * OceanConvert tag. After a normal start the SDK logs one init success, and purchases and
 * registrations are each logged as sent. Before any activity exists, initialisation is refused and
 * a registration fails with reason -1. Each test calls freshProcess first so the initializer
 * starts from scratch.
 */
package cn.welvitec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class OceanConvertTest {
  private fun logged() = ShadowLog.getLogsForTag("OceanConvert").map { it.msg }

  /** Forgets an earlier start in this sandbox, as a fresh process would. */
  private fun freshProcess() {
    // Both fields are reset by reflection; without this, a test running after another would find
    // the initializer already started and would see no init success of its own.
    ReflectionHelpers.setStaticField(OceanConvertInitializer::class.java, "initialized", false)
    ReflectionHelpers.setField(D5.a_2.d, "options", null)
  }

  @Test
  fun startInitialisesTheSdkAndReportsPurchasesAndRegistrations() {
    freshProcess()
    val main = AppHarness.start().get()
    // Initialisation may finish after setup returns, so about 100 ms pass before the module is
    // used.
    AppHarness.idle(100)
    val module = AppHarness.host(main).nativeModules.getValue("OceanConvertModule") as OceanConvertModule
    module.purchase("coin", "100 coins", "c-1", 2.9, "alipay", "CNY", true, 19.99)
    module.purchase("vip", "month", "v-1", 1.0, "wechat", "CNY", false, 30.0)
    module.register("phone", true)
    val logs = logged()
    assertEquals(1, logs.count { it == "init success" })
    // The coin purchase's logged payload carries content_number 2 for the quantity 2.9 and
    // currency_amount 19 for 19.99, so both values reach the SDK cut down to whole numbers.
    assertTrue(logs.any { "\"content_number\":2," in it && "\"currency_amount\":19}" in it })
    // Each purchase call sends one event and the register call sends one, giving counts of 2 and
    // 1.
    assertEquals(2, logs.count { it.startsWith("event sent name=purchase ") })
    assertEquals(1, logs.count { it.startsWith("event sent name=register ") })
  }

  @Test
  fun initialiserWaitsForAnActivityThenStartsOnlyOnce() {
    freshProcess()
    val context = AppHarness.start(consent = false).get().applicationContext
    // Without an activity, ensureInitialized returns false, and a registration then fails with
    // reason -1.
    assertFalse(OceanConvertInitializer.ensureInitialized(context, null))
    // The module is built directly over a new ReactApplicationContext because the gated start
    // built no React context.
    OceanConvertModule(com.facebook.react.bridge.ReactApplicationContext(context)).register("phone", true)
    assertTrue(logged().any { it.startsWith("event send failure name=register reason=-1") })

    val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    // With an activity, the first call starts the SDK and both calls return true; the single init
    // success after idling shows the second call did not start it again.
    assertTrue(OceanConvertInitializer.ensureInitialized(context, activity))
    assertTrue(OceanConvertInitializer.ensureInitialized(context, activity))
    AppHarness.idle(100)
    assertEquals(1, logged().count { it == "init success" })
  }
}
