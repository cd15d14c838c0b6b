package com.lantazo.recorder.recorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Bridges a JS recording request with the Activity Result API so the system
 * MediaProjection consent dialog can be shown from the current ComponentActivity.
 */
object ScreenCaptureCoordinator {

  private const val TAG = "ScreenCaptureCoordinator"

  /** Rejects the pending request if recording has not started within this time. */
  private const val START_TIMEOUT_MS = 30_000L

  private var launcher: ActivityResultLauncher<Intent>? = null
  private var hostActivity: ComponentActivity? = null
  private var reactContext: ReactApplicationContext? = null
  private var pendingPromise: Promise? = null
  private val handler = Handler(Looper.getMainLooper())
  private var startTimeoutRunnable: Runnable? = null

  fun registerLauncher(activity: ComponentActivity) {
    // Skips re-registering for the same activity so each host registers only one launcher.
    if (hostActivity === activity && launcher != null) return
    hostActivity = activity
    // The registry's own register has no lifecycle check, so an already started activity can
    // register too.
    launcher = activity.activityResultRegistry.register(
      "screen_capture", ActivityResultContracts.StartActivityForResult()
    ) { result ->
      handleActivityResult(result.resultCode, result.data)
    }
    Log.d(TAG, "Registered screen capture launcher for ${activity.javaClass.simpleName}")
  }

  fun attachReactContext(context: ReactApplicationContext) {
    reactContext = context
  }

  /**
   * Clears only when the given context is the one attached, so a late detach from an old context
   * cannot drop a newer one.
   */
  fun detachReactContext(context: ReactApplicationContext) {
    if (reactContext === context) {
      reactContext = null
    }
  }

  fun requestCapture(context: ReactApplicationContext, promise: Promise) {
    // Only one consent request may be outstanding; a second caller is rejected rather than
    // replacing the first promise.
    if (pendingPromise != null) {
      promise.reject("PENDING", "Screen capture request already in progress")
      return
    }

    // Read into a local before a possible re-register below, which replaces it with the launcher
    // registered for the new activity.
    var launcher = launcher
    if (launcher == null) {
      promise.reject("NOT_READY", "Screen capture launcher not registered")
      return
    }

    // Only a ComponentActivity can host the launcher; anything else is rejected.
    val activity = context.currentActivity as? ComponentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No active activity for screen capture permission")
      return
    }

    // Re-register if the current activity is a different instance.
    if (hostActivity !== activity) {
      registerLauncher(activity)
      launcher = this.launcher!!
    }

    // The promise is stored before launching so the result callback finds it; the timeout bounds
    // how long it can stay pending.
    pendingPromise = promise
    scheduleStartTimeout()

    val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val intent = manager.createScreenCaptureIntent()
    Log.d(TAG, "Launching screen capture permission dialog")
    launcher.launch(intent)
  }

  /**
   * Called on the main thread by the Activity Result API, the same thread the timeout runs on.
   */
  private fun handleActivityResult(resultCode: Int, data: Intent?) {
    Log.d(TAG, "Activity result: code=$resultCode data=${data != null}")

    val promise = pendingPromise
    // A result after the timeout has fired or after a resolve finds no promise and is ignored.
    if (promise == null) {
      Log.w(TAG, "Activity result received with no pending promise")
      return
    }

    // A cancelled dialog may report neither RESULT_OK nor data; either alone counts as denial.
    if (resultCode != Activity.RESULT_OK || data == null) {
      clearPendingPromise()
      promise.reject("PERMISSION_DENIED", "Screen capture permission denied")
      return
    }

    val context = reactContext
    if (context == null) {
      clearPendingPromise()
      promise.reject("NO_CONTEXT", "React context unavailable")
      return
    }

    // On success the promise stays pending; the service settles it through resolveRecordingStarted
    // or rejectRecordingStart, or the timeout rejects it.
    try {
      val serviceIntent = Intent(context, RecorderForegroundService::class.java).apply {
        putExtra("result_code", resultCode)
        putExtra("result_data", data)
      }
      context.startForegroundService(serviceIntent)
      Log.d(TAG, "Started RecorderForegroundService")
    } catch (e: Exception) {
      clearPendingPromise()
      promise.reject("START_SERVICE_ERROR", e.message, e)
    }
  }

  /** Resolves the pending request once recording has started. */
  fun resolveRecordingStarted() {
    // No-op when nothing is pending, so a repeated or late call is harmless.
    val promise = pendingPromise ?: return
    clearPendingPromise()
    Log.d(TAG, "Recording started; resolving promise")
    promise.resolve(null)
  }

  /** Rejects the pending request with the given error code and message. */
  fun rejectRecordingStart(code: String, message: String) {
    val promise = pendingPromise ?: return
    clearPendingPromise()
    Log.e(TAG, "Recording start failed: $code — $message")
    promise.reject(code, message)
  }

  private fun scheduleStartTimeout() {
    // Drops any earlier timer so at most one timeout is ever scheduled.
    cancelStartTimeout()
    startTimeoutRunnable = Runnable {
      // The promise is re-read at fire time; if it was already settled the timer does nothing.
      val promise = pendingPromise ?: return@Runnable
      clearPendingPromise()
      promise.reject(
        "START_TIMEOUT",
        "Screen capture did not start. Tap Grant screen capture to try again.",
      )
    }
    handler.postDelayed(startTimeoutRunnable!!, START_TIMEOUT_MS)
  }

  private fun cancelStartTimeout() {
    startTimeoutRunnable?.let { handler.removeCallbacks(it) }
    startTimeoutRunnable = null
  }

  /**
   * Every settle path goes through here so the timer is cancelled together with the promise.
   */
  private fun clearPendingPromise() {
    cancelStartTimeout()
    pendingPromise = null
  }
}
