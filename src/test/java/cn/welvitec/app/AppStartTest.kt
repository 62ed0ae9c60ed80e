/*
 * Checks the launch path under Robolectric. Without stored consent, MainActivity hands off to
 * PrivacyGateActivity in a cleared new task and never builds a React context. On the gate, agree
 * stores consent and starts a MainActivity that stays open with PrivacyGateModule registered,
 * while decline only closes the gate. The other tests check that hiding the splash overlay removes
 * one view from the content root and that RestartModule relaunches MainActivity in a fresh task.
 */
package cn.welvitec.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * Masking the intent's flags with this value and comparing the result to it passes only when
   * both bits are set, whatever other flags the intent carries.
   */
  private val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

  @Test
  fun launchWithoutConsentGoesToTheGateAndLoadsNothing() {
    // With consent false, false is stored under privacy_gate before setup, so MainActivity finds
    // no consent on its first create.
    val main = AppHarness.start(consent = false).get()
    val next = shadowOf(main).nextStartedActivity
    assertEquals(PrivacyGateActivity::class.java.name, next.component!!.className)
    assertEquals(newTask, next.flags and newTask)
    assertTrue(main.isFinishing)
    // A null reactContext shows that the gated launch never started React Native.
    assertNull(AppHarness.host(main).reactContext)
  }

  @Test
  fun agreeStoresConsentAndStartsMainWhileDeclineOnlyCloses() {
    AppHarness.giveConsent(false)
    val declined = Robolectric.buildActivity(PrivacyGateActivity::class.java).setup().get()
    declined.requireViewById<View>(R.id.privacy_decline).performClick()
    assertTrue(declined.isFinishing)
    // Declining starts no activity at all, unlike the gated MainActivity, which hands off to the
    // gate.
    assertNull(shadowOf(declined).nextStartedActivity)
    assertFalse(PrivacyGateActivity.isAccepted(declined))

    val gate = Robolectric.buildActivity(PrivacyGateActivity::class.java).setup().get()
    gate.requireViewById<View>(R.id.privacy_agree).performClick()
    assertTrue(PrivacyGateActivity.isAccepted(gate))
    // The intent the agree button started is fed to buildActivity, so MainActivity runs exactly as
    // the gate launched it, with consent now stored.
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(gate).nextStartedActivity).setup().get()
    assertFalse(main.isFinishing)
    assertTrue(AppHarness.host(main).nativeModules.getValue("PrivacyGateModule") is PrivacyGateModule)
  }

  @Test
  fun splashOverlayCoversTheContentUntilJavaScriptHidesIt() {
    val main = AppHarness.start().get()
    val content = main.requireViewById<ViewGroup>(android.R.id.content)
    // Counted after setup, while the splash overlay is still attached.
    val withSplash = content.childCount
    (AppHarness.host(main).nativeModules.getValue("SplashOverlayModule") as SplashOverlayModule).hide()
    // The removal is only seen after the main looper has run, so about 50 ms pass before the
    // count; one fewer child means exactly one view was removed.
    AppHarness.idle(50)
    assertEquals(withSplash - 1, content.childCount)
  }

  @Test
  fun restartRelaunchesMainInAFreshTask() {
    val main = AppHarness.start().get()
    (AppHarness.host(main).nativeModules.getValue("RestartModule") as RestartModule).restart()
    val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    assertEquals(newTask, next.flags and newTask)
    assertTrue(main.isFinishing)
  }
}
