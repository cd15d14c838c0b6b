/*
 * Exposes the recorder to React Native scripts and drives one session at a time through the shared
 * `RecorderRuntime` phases. `prepareSession` parses the config, writes its files and moves the
 * phase from IDLE to PREPARED. `startRecording` requires PREPARED and hands its promise to the
 * capture coordinator. `stopRecording` sends a stop intent to the foreground service, waits, then
 * queues uploads. `releaseSession` or `deleteLocalSession` clears the runtime back to IDLE. The
 * status methods only read the runtime and never change it.
 */
package com.lantazo.recorder.recorder

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class RecorderModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Constructing the module attaches the React context to both the event and capture helpers;
     * `invalidate` detaches both in the same order before calling super.
     */
    init {
        RecorderEvents.attach(reactContext)
        ScreenCaptureCoordinator.attachReactContext(reactContext)
    }

    override fun invalidate() {
        RecorderEvents.detach(reactContext)
        ScreenCaptureCoordinator.detachReactContext(reactContext)
        super.invalidate()
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun getCapabilities(promise: Promise) {
        val map = Arguments.createMap()
        map.putString("platform", "android")
        map.putBoolean("screenVideo", true)
        map.putBoolean("audio", false)
        map.putBoolean("accessibilityEvents", true)
        map.putBoolean("uiTreeSnapshots", true)
        map.putBoolean("manualMarkers", true)
        promise.resolve(map)
    }

    @ReactMethod
    fun getPermissionStatus(promise: Promise) {
        val map = Arguments.createMap()
        // There is no separate permission query here: screen capture counts as granted only while
        // recording or while the service's projection is non-null, so an idle session reports
        // "missing".
        val screenGranted = RecorderRuntime.isRecording || RecorderForegroundService.projection != null
        map.putString("screenRecording", if (screenGranted) "granted" else "missing")
        val accessibility = RecorderAccessibilityService.isEnabled()
        map.putString("accessibility", if (accessibility) "granted" else "missing")
        promise.resolve(map)
    }

    @ReactMethod
    fun getRecordingStatus(promise: Promise) {
        val config = RecorderRuntime.config
        val startTime = RecorderRuntime.startTimeMs.get()
        // The elapsed time is only computed while recording with a start time set. For example, a
        // start at 10000 ms read at 13500 ms gives 3500. Otherwise it is 0, and it goes out as a
        // double because the bridge map has no long type.
        val elapsed = if (RecorderRuntime.isRecording && startTime > 0) {
            System.currentTimeMillis() - startTime
        } else {
            0L
        }
        val map = Arguments.createMap()
        map.putBoolean("is_recording", RecorderRuntime.isRecording)
        map.putString("session_id", config?.sessionId ?: "")
        map.putDouble("elapsed_ms", elapsed.toDouble())
        map.putString("session_phase", RecorderRuntime.sessionPhase.name.lowercase())
        // `optString` yields an empty string for an absent key, so `takeIf` drops it and the map
        // omits `task_id` rather than sending an empty value.
        config?.taskJson?.optString("task_id")?.takeIf { it.isNotEmpty() }?.let {
            map.putString("task_id", it)
        }
        config?.taskJson?.optString("title")?.takeIf { it.isNotEmpty() }?.let {
            map.putString("task_title", it)
        }
        promise.resolve(map)
    }

    @ReactMethod
    fun launchExternalApp(packageName: String, promise: Promise) {
        try {
            val pm = reactContext.packageManager
            // This is null when no launchable activity is visible for the package, which is
            // reported as NOT_FOUND instead of throwing.
            val intent = pm.getLaunchIntentForPackage(packageName)
            if (intent == null) {
                promise.reject("NOT_FOUND", "App not installed: $packageName")
                return
            }
            // The flag is required because the activity is started from the application context,
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("LAUNCH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openRequiredSettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            reactContext.startActivity(intent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("SETTINGS_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun prepareSession(configJson: String, promise: Promise) {
        try {
            // Only one session may exist at a time. PREPARED, RECORDING or any other non-IDLE
            // phase must be released first.
            if (RecorderRuntime.sessionPhase != SessionPhase.IDLE) {
                promise.reject(
                    "SESSION_NOT_IDLE",
                    "Finish or release the current session before starting a new one " +
                        "(phase=${RecorderRuntime.sessionPhase.name.lowercase()})",
                )
                return
            }
            // Each `get*` call throws a JSONException on a missing or wrongly typed key, which
            // ends in PREPARE_ERROR with nothing written and the runtime unchanged.
            val root = JSONObject(configJson)
            val config = RecorderSessionConfig(
                sessionId = root.getString("sessionId"),
                uploadUrl = root.getString("uploadUrl"),
                authToken = root.getString("authToken"),
                maxChunkMb = root.getInt("maxChunkMb"),
                taskJson = root.getJSONObject("task"),
                deviceJson = root.getJSONObject("device"),
                recorderVersion = root.getString("recorderVersion"),
            )
            // Three files, `session.json`, `task.json` and `device.json`, are stored under the
            // session id.
            SessionStorage.writeJson(
                reactContext,
                config.sessionId,
                "session.json",
                JSONObject().apply {
                    put("session_id", config.sessionId)
                    put("recorder_version", config.recorderVersion)
                },
            )
            SessionStorage.writeJson(reactContext, config.sessionId, "task.json", config.taskJson)
            SessionStorage.writeJson(reactContext, config.sessionId, "device.json", config.deviceJson)
            // Runtime state changes only after the files are written, so a storage failure rejects
            // while the runtime is still IDLE.
            RecorderRuntime.config = config
            // This zeroes the previous session's upload figures so that `getUploadStatus` starts
            // from 0 for the new session.
            RecorderRuntime.resetUploadCounters()
            RecorderRuntime.sessionPhase = SessionPhase.PREPARED
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("PREPARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun startRecording(promise: Promise) {
        // The phase check runs first. The `isRecording` check still guards a PREPARED phase while
        // capture is already running.
        if (RecorderRuntime.sessionPhase != SessionPhase.PREPARED) {
            promise.reject(
                "SESSION_NOT_PREPARED",
                "Prepare a session before starting (phase=${RecorderRuntime.sessionPhase.name.lowercase()})",
            )
            return
        }
        if (RecorderRuntime.isRecording) {
            promise.reject("SESSION_ACTIVE", "Recording is already in progress")
            return
        }
        try {
            // The promise is passed on rather than resolved here. Only exceptions thrown
            // synchronously by this call become START_ERROR.
            ScreenCaptureCoordinator.requestCapture(reactContext, promise)
        } catch (e: Exception) {
            promise.reject("START_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            val config = RecorderRuntime.config
            val sessionId = config?.sessionId ?: ""
            val startTime = RecorderRuntime.startTimeMs.get()
            // The session id and duration are read before the stop intent is sent. A start time of
            // 0 yields a duration of 0.
            val durationMs = if (startTime > 0) System.currentTimeMillis() - startTime else 0L

            val stopIntent = Intent(reactContext, RecorderForegroundService::class.java).apply {
                action = RecorderForegroundService.ACTION_STOP
                putExtra("emit_event", false)
            }
            reactContext.startService(stopIntent)

            // Wait briefly so the service can wind down before uploads are queued.
            val latch = CountDownLatch(1)
            // The latch is released by a main-looper callback after 1500 ms, and `await` gives up
            // after 3 s at most. Its result is ignored, so the method proceeds either way.
            Handler(Looper.getMainLooper()).postDelayed({
                latch.countDown()
            }, 1500)
            latch.await(3, TimeUnit.SECONDS)

            // Uploads are queued only after the wait, so the service has had time to wind down
            // first.
            UploadManager.enqueuePendingUploads(reactContext)

            val result = Arguments.createMap()
            result.putString("session_id", sessionId)
            result.putDouble("duration_ms", durationMs.toDouble())
            // This is the counter's value at the moment of the call. `missing_chunks` is always
            // sent as an empty array.
            result.putInt("uploaded_chunks", RecorderRuntime.uploadedFiles.get())
            result.putArray("missing_chunks", Arguments.createArray())
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("STOP_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun releaseSession(promise: Promise) {
        try {
            // Release is refused while recording, and an IDLE release is a no-op. Any other phase
            // wipes the config, sequences and counters.
            if (RecorderRuntime.sessionPhase == SessionPhase.RECORDING) {
                promise.reject("SESSION_RECORDING", "Stop recording before releasing the session")
                return
            }
            if (RecorderRuntime.sessionPhase == SessionPhase.IDLE) {
                promise.resolve(null)
                return
            }
            RecorderRuntime.clear()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("RELEASE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getUploadStatus(promise: Promise) {
        val config = RecorderRuntime.config
        val map = Arguments.createMap()
        map.putString("session_id", config?.sessionId ?: "")
        map.putInt("pending_files", RecorderRuntime.pendingUploads.get())
        map.putInt("uploaded_files", RecorderRuntime.uploadedFiles.get())
        map.putInt("failed_files", RecorderRuntime.failedUploads.get())
        map.putDouble("bytes_uploaded", RecorderRuntime.bytesUploaded.get().toDouble())
        // Uploads count as complete only when nothing is pending and recording has stopped. For
        // example, 0 pending while still recording reports false.
        map.putBoolean(
            "is_upload_complete",
            RecorderRuntime.pendingUploads.get() == 0 && !RecorderRuntime.isRecording,
        )
        promise.resolve(map)
    }

    @ReactMethod
    fun deleteLocalSession(sessionId: String, promise: Promise) {
        try {
            // Like a release, deleting the current session is refused while it is recording.
            if (RecorderRuntime.config?.sessionId == sessionId &&
                RecorderRuntime.sessionPhase == SessionPhase.RECORDING
            ) {
                promise.reject("SESSION_RECORDING", "Stop recording before deleting the session")
                return
            }
            // Files are deleted before the runtime is cleared, so a deletion failure rejects with
            // the runtime state left intact.
            SessionStorage.deleteSession(reactContext, sessionId)
            if (RecorderRuntime.config?.sessionId == sessionId) {
                RecorderRuntime.clear()
            }
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DELETE_ERROR", e.message, e)
        }
    }

    companion object {
        /**
         * This name is returned by `getName` and identifies the module on the script side.
         */
        const val NAME = "RecorderModule"
    }
}
