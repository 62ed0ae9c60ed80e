/*
 * Exposes a camera session to JavaScript as the Expo module "PpCamera", and finalizes work on a
 * timer after the app goes to the background. open builds a CameraSession from a configuration
 * key, or reuses the current one, and stores it both per instance and in the shared companion.
 * startRecording, stopRecording and setTorch reject until that session reports ready, and close
 * can be limited to the token that open returned. Activity lifecycle callbacks and the notifyApp*
 * functions start or cancel a single background timer, which asks the active session to finalize
 * itself. The module also lists camera ids and opens system settings screens, trying each
 * candidate screen in turn.
 */
package com.welvitec.camera

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import support.AppHooks
import app.camera.TraceLogger
import views.configurePpCameraView
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.ViewTreeObserver
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps two references to the same session: an instance field used by the JS functions, and a
 * companion field read by the timer and the lifecycle callbacks.
 */
class ProcessState : Module() {
  companion object {
    /**
     * Process-wide session, set by open and cleared by close and OnDestroy; the background
     * finalizer gives up when it is null.
     */
    @Volatile
    private var activeSession: CameraSession? = null

    @Volatile
    private var recreateMask = 0

    @Volatile
    private var lastDestroyedAt = 0L

    /**
     * Shared across module instances, so session tokens only grow; the first open in a process
     * gets token 1.
     */
    private val sessionIdCounter = AtomicLong(0)

    /**
     * Read-only view of activeSession, used by onActivityStopped to decide whether to schedule
     * finalization.
     */
    val session: CameraSession?
      get() = activeSession

    fun setRecreateInfo(mask: Int, destroyedAt: Long) {
      this.recreateMask = mask
      this.lastDestroyedAt = destroyedAt
    }

    fun getRecreateMask(): Int = recreateMask

    fun getLastDestroyedAt(): Long = lastDestroyedAt

    fun setActiveSession(session: CameraSession?) {
      activeSession = session
    }

    fun getSession(state: ProcessState): CameraSession? = state.session

    fun setSession(state: ProcessState, session: CameraSession?) {
      state.session = session
    }

    fun getSessionToken(state: ProcessState): Long = state.sessionToken

    fun getFrameIdCounter(state: ProcessState): AtomicLong = state.frameIdCounter

    fun getMainHandler(state: ProcessState): Handler = state.mainHandler

    fun getCurrentActivityOf(state: ProcessState): Activity? = state.getCurrentActivity()

    fun getLayoutListener(state: ProcessState): ViewTreeObserver.OnGlobalLayoutListener? = state.layoutListener

    fun setLayoutListener(state: ProcessState, listener: ViewTreeObserver.OnGlobalLayoutListener?) {
      state.layoutListener = listener
    }

    fun getPendingRunnable(state: ProcessState): Runnable? = state.pendingRunnable

    fun setPendingRunnable(state: ProcessState, runnable: Runnable?) {
      state.pendingRunnable = runnable
    }

    fun getSavedSoftInputMode(state: ProcessState): Int = state.savedSoftInputMode

    fun setSavedSoftInputMode(state: ProcessState, mode: Int) {
      state.savedSoftInputMode = mode
    }
  }

  /**
   * Instance copy of the current session; functions that need one return false or reject when it
   * is null or not ready.
   */
  private var session: CameraSession? = null
  /**
   * Stays 0 until the first open; close compares its string form with the token the caller passes.
   */
  private var sessionToken: Long = 0L

  /**
   * Volatile because the finalizer writes it on the executor thread when it reschedules, while
   * cancel and schedule run on other threads.
   */
  @Volatile
  private var backgroundTask: ScheduledFuture<*>? = null

  private var application: Application? = null
  private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
  private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
  /**
   * The soft-input mode that SoftInputRestorer saved; -1 while none is saved, as 0 is a real mode.
   */
  private var savedSoftInputMode = -1
  private var pendingRunnable: Runnable? = null
  private val frameIdCounter = AtomicLong(0)
  /**
   * A single daemon thread, so finalizer runs never overlap and the thread does not keep the
   * process alive.
   */
  private val backgroundExecutor = ScheduledThreadPoolExecutor(1) { runnable ->
    Thread(runnable, "pp-bg-finalize").apply { isDaemon = true }
  }
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Runs on the executor once the background delay has passed; returns early when no session is
   * active.
   */
  private val backgroundFinalizer: Runnable = Runnable {
    val task = backgroundTask
    PpRecordService.updateForegroundNotice("timer-fired")
    val active = activeSession ?: return@Runnable
    val result = runCatching { active.handleBackgroundTimeout() }
    result.exceptionOrNull()?.let { Log.w("PpCamera", "background auto-finalize failed: ${it.message}") }
    // An exception counts as finalized (default true), so a throwing session is not retried; only
    // an explicit false leads to a retry.
    val finalized = result.getOrDefault(true)
    // Not finalized yet: try again in 30 seconds, unless the task was cancelled or replaced
    // meanwhile, as when the app came back to the foreground.
    if (!finalized && backgroundTask === task) {
      // Retries every 30 seconds until handleBackgroundTimeout returns true or throws; if the
      // executor has been shut down, the failure is swallowed.
      runCatching {
        backgroundTask = backgroundExecutor.schedule(backgroundFinalizer, 30_000L, TimeUnit.MILLISECONDS)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("PpCamera")

    Events("onBarcodeFrame", "onCameraError", "onRecordingSalvaged", "onTextureReady", "onOrientationChanged", "onScanCapability")

    // Installs the texture listener and orientation hooks, and registers lifecycle callbacks early
    // if the application context is available.
    OnCreate {
      CameraPreviewController.setPreviewListener(TextureViewListener(this@ProcessState))
      val app = appContext.reactContext?.applicationContext as? Application
      if (app != null) {
        registerLifecycleCallbacks(app)
      }
      appContext.reactContext?.applicationContext?.let { ctx ->
        AppHooks.register(
          appContext = ctx,
          listener = OrientationListener(this@ProcessState),
        )
      }
    }

    // Cancels the timer before shutting the executor down, then unregisters the callbacks and
    // releases the session, so no callback can reach a released session.
    OnDestroy {
      mainHandler.post(SoftInputResetRunnable(this@ProcessState, this))
      AppHooks.unregister()
      CameraPreviewController.setPreviewListener(null)
      mainHandler.removeCallbacks(backgroundFinalizer)
      cancelBackgroundTask()
      runCatching { backgroundExecutor.shutdownNow() }
      lifecycleCallbacks?.let { callbacks -> application?.unregisterActivityLifecycleCallbacks(callbacks) }
      lifecycleCallbacks = null
      application = null
      session?.releaseResources()
      session = null
      activeSession = null
    }

    Function("setForegroundNotice") { title: String, text: String -> PpRecordService.setNotice(title, text) }
    // Starts the timer only while the session is active; otherwise it just records an idle note in
    // the foreground notice.
    Function("notifyAppBackground") {
      if (activeSession?.isActive() == true) {
        scheduleBackgroundTask()
      } else {
        PpRecordService.updateForegroundNotice("bg-noop-idle")
      }
    }
    Function("notifyAppForeground") { cancelBackgroundTask() }
    Function("isAvailable") { getCurrentActivity() != null }
    Function("hasTorch") { session?.hasFlashUnit() ?: false }
    Function("getHostState") { RecreateInfoProvider()(emptyArray()) }
    // With no session, every flag is false.
    Function("getRecordingState") {
      val s = session
      mapOf(
        "recording" to (s?.isRecording() ?: false),
        "opened" to (s?.isReady() ?: false),
        "framesFlowing" to (s?.hasRecentLiveFrames() ?: false),
      )
    }

    // Opens or reuses a session for the current activity and resolves with its size, orientation
    // and token; it rejects when there is no activity.
    AsyncFunction("open") { mode: String, primaryCameraId: String, secondaryEnabled: Boolean, layoutDualPhysical: Boolean, promise: Promise ->
      val targetActivity = getCurrentActivity()
      if (targetActivity == null) {
        promise.reject("E_NO_ACTIVITY", "没有可用的 Activity", null)
        return@AsyncFunction
      }
      TraceLogger.attach(targetActivity)
      registerLifecycleCallbacks(targetActivity.application)
      // Configuration key; an opened session with the same key (or one still recording) is reused.
      val configKey = "$mode|$primaryCameraId|$secondaryEnabled|$layoutDualPhysical"
      val existing = session
      val recordingAlive = existing?.isRecording() == true
      // Reuses a ready session when its key matches, or when it is recording, whatever its key is,
      // so an open call never stops a recording in progress.
      if (existing != null && existing.isReady() && (existing.configKey == configKey || recordingAlive)) {
        if (existing.configKey != configKey) {
          TraceLogger.log("module", "open: reuse recording session despite config mismatch want=[$configKey] have=[${existing.configKey}]")
        }
        val encodeSize = existing.encodeSizePair
        // A reused session returns the token it already has, so an earlier close token stays
        // valid; fps is always reported as 30.
        promise.resolve(mapOf("width" to encodeSize.first, "height" to encodeSize.second, "sensorOrientation" to existing.sensorOrientation, "fps" to 30, "videoMime" to "", "hasTorch" to existing.hasFlashUnit(), "sessionToken" to sessionToken.toString()))
        return@AsyncFunction
      }
      existing?.releaseResources()
      // Waits 350 ms after releasing before building the next session; the sleep blocks the
      // calling thread.
      runCatching { Thread.sleep(350) }
      val created = CameraSession(
        activity = targetActivity,
        barcodeEmitter = BarcodeFrameEmitter(this@ProcessState),
        errorEmitter = CameraErrorEmitter(this@ProcessState),
        salvagedEmitter = SalvagedRecordingEmitter(this@ProcessState),
        scanCapabilityEmitter = ScanCapabilityEmitter(this@ProcessState),
        configKey = configKey,
        layoutDualPhysical = layoutDualPhysical,
      )
      // The id is assigned before openSession, so its success and error handlers carry the token
      // of this session, not of a later one.
      val nextSessionId = sessionIdCounter.incrementAndGet()
      session = created
      sessionToken = nextSessionId
      activeSession = created
      // The promise is settled later by SessionInfoEmitter or OpenErrorHandler, not in this block.
      created.openSession(requestedMode = mode, primaryCameraId = primaryCameraId, secondaryEnabled = secondaryEnabled,
        resultTarget = CameraSession.ResultTarget(SessionInfoEmitter(promise, nextSessionId), OpenErrorHandler(promise, this@ProcessState, nextSessionId)))
    }

    AsyncFunction("close") { expectedToken: String?, promise: Promise ->
      val currentSession = session
      // A null or empty token closes whatever is open. If the current token is 3, close("2")
      // resolves false and releases nothing, while close("3") releases the session.
      if (currentSession != null && !expectedToken.isNullOrEmpty() && expectedToken != sessionToken.toString()) {
        promise.resolve(false); return@AsyncFunction
      }
      currentSession?.releaseResources()
      activeSession = null
      session = null
      promise.resolve(true)
    }
    AsyncFunction("startRecording") { outPath: String, primaryCameraId: String, secondaryCameraId: String?, primaryFolderPath: String?, secondaryFolderPath: String?, manufacturer: String?, promise: Promise ->
      val active = session
      if (active == null || !active.isReady()) {
        promise.reject("E_CAMERA_NOT_READY", "相机会话尚未就绪", null)
        return@AsyncFunction
      }
      // Optional arguments that are null are passed on as empty strings.
      active.startRecording(
        outputPath = outPath, primaryCameraId = primaryCameraId, secondaryCameraId = secondaryCameraId ?: "",
        primaryFolderPath = primaryFolderPath ?: "", secondaryFolderPath = secondaryFolderPath ?: "", manufacturer = manufacturer ?: "",
        resultTarget = CameraSession.ResultTarget(StartSuccessHandler(promise), StartFailureRejecter(promise)),
      )
    }
    AsyncFunction("stopRecording") { promise: Promise ->
      val active = session
      if (active == null || !active.isReady()) {
        promise.reject("E_CAMERA_NOT_READY", "相机会话尚未就绪", null)
        return@AsyncFunction
      }
      // The promise is settled through StopSuccessHandler or StopFailureRejecter, inside the
      // pending result.
      active.stopRecording(CameraSession.PendingResult(StopSuccessHandler(promise), StopFailureRejecter(promise), "", 0L))
    }
    AsyncFunction("setTorch") { enabled: Boolean, promise: Promise ->
      val active = session
      if (active == null || !active.isReady()) {
        promise.reject("E_CAMERA_NOT_READY", "相机会话尚未就绪", null)
        return@AsyncFunction
      }
      // Any throwable from the session becomes E_TORCH_FAILED, with a default message when it has
      // none.
      try {
        promise.resolve(active.setTorchEnabled(enabled))
      } catch (throwable: Throwable) {
        promise.reject("E_TORCH_FAILED", throwable.message ?: "手电筒切换失败", null)
      }
    }
    // Does nothing when no session exists.
    Function("setActive") { active: Boolean -> session?.setTorchRequested(active) }

    Function("hideSoftInput") {
      val act = getCurrentActivity()
      // Hiding needs both the input method service and the window token of a focused view; without
      // either, nothing happens.
      val imm = act?.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
      val token = act?.currentFocus?.windowToken
      if (imm != null && token != null) {
        imm.hideSoftInputFromWindow(token, 0)
      }
    }

    // Posted to the main looper, because it changes window soft-input state.
    Function("setKeyboardSuppress") { suppress: Boolean ->
      mainHandler.post(SoftInputRestorer(this@ProcessState, suppress, this))
    }

    Function("setLockedOrientation") { orientation: String? ->
      session?.setLockedOrientation(orientation.orEmpty())
    }

    // A null ratio resets the zoom to 1.
    Function("setZoom") { ratio: Double? -> session?.setZoomRatio(ratio?.toFloat() ?: 1f) }

    Function("setScanCategories") { categories: List<String> ->
      session?.setScanCategories(categories)
    }

    Function("setScanScope") { shape: String ->
      session?.setScanScope(shape)
    }

    AsyncFunction("probeCameraCatalog") {
      // Returns an empty map when there is no React context.
      val ctx = appContext.reactContext ?: return@AsyncFunction emptyMap<String, Any>()
      val camera2Ids = (ctx.getSystemService(Context.CAMERA_SERVICE) as? android.hardware.camera2.CameraManager)?.cameraIdList?.toList() ?: emptyList()
      // ProcessCameraProvider.getInstance(...).get() blocks until the provider is ready; a failure
      // gives an empty list, and ids that cannot be read are skipped one by one.
      val cameraXIds = runCatching {
        val provider = ProcessCameraProvider.getInstance(ctx).get()
        provider.availableCameraInfos.mapNotNull { info ->
          runCatching { Camera2CameraInfo.from(info).cameraId }.getOrNull()
        }
      }.getOrDefault(emptyList())
      mapOf("camera2Ids" to camera2Ids, "cameraXIds" to cameraXIds)
    }

    AsyncFunction("openSystemSettingsPage") { kind: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("E_NO_CONTEXT", "没有可用的上下文", null)
        return@AsyncFunction
      }
      val activity = getCurrentActivity()
      val packageName = context.packageName
      val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.parse("package:$packageName") }
      val systemSettings = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      // Candidates are tried in order, with the app details page last as a general fallback; an
      // unknown kind tries only that page.
      val candidates = when (kind) {
        "vivo_startup" -> listOf(tryComponent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), tryComponent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"), fallback)
        "xiaomi_autostart" -> listOf(tryComponent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"), fallback)
        "huawei_startup" -> listOf(tryComponent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), tryComponent("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"), fallback)
        "honor_startup" -> listOf(tryComponent("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), tryComponent("com.hihonor.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), fallback)
        "oppo_startup" -> listOf(tryComponent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"), tryComponent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"), fallback)
        "battery_optimization" -> listOf(systemSettings, fallback)
        else -> listOf(fallback)
      }
      // Resolves true at the first intent that starts, and false only when every candidate throws.
      for (intent in candidates) {
        if (startActivitySafely(activity, context, intent)) {
          promise.resolve(true); return@AsyncFunction
        }
      }
      promise.resolve(false)
    }

    View(PpCameraView::class) {
      configurePpCameraView()
    }
  }

  /**
   * Builds an explicit intent without checking that the component exists; a missing activity makes
   * startActivity throw, which startActivitySafely catches.
   */
  private fun tryComponent(packageName: String, className: String) = Intent().apply {
    component = ComponentName(packageName, className)
  }

  private fun getCurrentActivity(): Activity? = this.appContext.activityProvider?.currentActivity

  /**
   * Registers at most once per module, because the application field acts as the guard; both open
   * and OnCreate call it.
   */
  private fun registerLifecycleCallbacks(app: Application?) {
    if (app == null || application != null) return
    val callbacks = object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivityDestroyed(activity: Activity) = Unit
      override fun onActivityPaused(activity: Activity) = Unit

      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

      override fun onActivityResumed(activity: Activity): Unit = Unit

      // Fires for any activity of the app, so returning to the foreground cancels a pending
      // finalization.
      override fun onActivityStarted(activity: Activity) {
        cancelBackgroundTask()
      }

      // Schedules finalization only if the shared session is active when an activity stops.
      override fun onActivityStopped(activity: Activity) {
        val active = ProcessState.session?.isActive() == true
        PpRecordService.updateForegroundNotice("onStop active=$active")
        if (active) scheduleBackgroundTask()
      }
    }
    // The fields are set only after registration succeeds, so a failed registration can be tried
    // again on the next call.
    runCatching {
      app.registerActivityLifecycleCallbacks(callbacks)
      application = app
      lifecycleCallbacks = callbacks
      PpRecordService.updateForegroundNotice("lifecycle-registered")
    }
  }

  private fun cancelBackgroundTask() {
    // cancel(false) does not interrupt a finalizer that is already running.
    backgroundTask?.let { task -> runCatching { task.cancel(false) } }
    backgroundTask = null
  }

  private fun startActivitySafely(activity: Activity?, context: Context, intent: Intent): Boolean {
    // NEW_TASK is needed when the target is the application context rather than an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val target = activity ?: context
    return runCatching { target.startActivity(intent) }.isSuccess
  }

  private fun scheduleBackgroundTask() {
    // Cancels first, so at most one timer is pending; the delay is 180000 ms, or 3 minutes.
    cancelBackgroundTask()
    runCatching {
      // If scheduling throws, for example after the executor is shut down, the notice update is
      // skipped as well.
      backgroundTask = backgroundExecutor.schedule(backgroundFinalizer, 180_000L, TimeUnit.MILLISECONDS)
      PpRecordService.updateForegroundNotice("bg-scheduled")
    }
  }
}
