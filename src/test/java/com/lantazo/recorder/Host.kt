package com.lantazo.recorder

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.lantazo.recorder.recorder.RecorderForegroundService
import com.lantazo.recorder.recorder.RecorderModule
import com.lantazo.recorder.recorder.RecorderPackage
import com.lantazo.recorder.recorder.RecorderRuntime
import device.MediaProjectionBinder
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A promise as JavaScript sees it settled. */
class TestPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  val map: Map<String, Any?> get() = (value as WritableMap).toHashMap()

  override fun resolve(value: Any?) { this.value = value; code = "" }
  override fun reject(code: String, message: String?) { this.code = code; this.message = message }
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  override fun toString() = if (code == "") "resolve($value)" else "reject($code: $message)"
}

/**
 * The hosts' part: Android launches MainActivity and starts the services, React Native gives the
 * module from RecorderPackage a context whose current activity is MainActivity, the user answers
 * the consent dialog, and WorkManager runs the queued uploads once the network is there.
 */
class Host {
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val app = activity.application
  val events = mutableListOf<Pair<String, Any?>>()
  val reactContext = object : ReactApplicationContext(activity) {
    override fun emitDeviceEvent(eventName: String, data: Any?) { events += eventName to data }
  }
  val module: RecorderModule
  var service: RecorderForegroundService? = null
  val projectionBinder = MediaProjectionBinder()

  init {
    RecorderRuntime.clear()
    RecorderForegroundService.projection = null
    WorkManagerTestInitHelper.initializeTestWorkManager(
      app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )
    reactContext.onHostResume(activity)
    module = RecorderPackage().createNativeModules(reactContext).single() as RecorderModule
  }

  fun call(method: (Promise) -> Unit) = TestPromise().also(method)

  fun config(sessionId: String = "s1", uploadUrl: String = "http://127.0.0.1:9/upload") =
    """{"sessionId":"$sessionId","uploadUrl":"$uploadUrl","authToken":"tok","maxChunkMb":1,
       "task":{"task_id":"t1","title":"Checkout"},"device":{"model":"robolectric"},"recorderVersion":"1.0"}"""

  fun prepare(sessionId: String = "s1", uploadUrl: String = "http://127.0.0.1:9/upload") =
    call { module.prepareSession(config(sessionId, uploadUrl), it) }

  /** startRecording, the user's answer in the consent dialog, then the service started from it. */
  fun startRecording(resultCode: Int = Activity.RESULT_OK, result: Intent? = projectionBinder.consentResult()) =
    call { module.startRecording(it) }.also {
      val current = shadowOf(reactContext.currentActivity)
      val consent = current.nextStartedActivityForResult ?: return@also
      current.receiveResult(consent.intent, resultCode, result)
      val intent = shadowOf(app).nextStartedService ?: return@also
      service = Robolectric.buildService(RecorderForegroundService::class.java, intent).create()
        .startCommand(0, 1).get()
    }

  fun deliver(intent: Intent) = service!!.onStartCommand(intent, 0, 2)

  /** One of the notification's actions, as the user taps it. */
  fun notificationAction(index: Int): Intent =
    shadowOf(shadowOf(service).lastForegroundNotification.actions[index].actionIntent).savedIntent

  /** stopRecording blocks its bridge thread while the service gets the stop on the main thread. */
  fun stopRecording(): TestPromise {
    val promise = TestPromise()
    val bridge = thread { module.stopRecording(promise) }
    while (bridge.isAlive) {
      shadowOf(app).nextStartedService?.let { deliver(it) }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(5)
    }
    return promise
  }

  fun installApp(packageName: String) = shadowOf(app.packageManager).run {
    val component = ComponentName(packageName, "$packageName.Main")
    addActivityIfNotPresent(component)
    addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    component
  }

  fun connect(service: AccessibilityService) =
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").run {
      isAccessible = true
      invoke(service)
    }

  /** The input of each queued upload, by work id. */
  fun queued(): Map<UUID, Data> = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().let { dao ->
    dao.getAllWorkSpecIds().associate { UUID.fromString(it) to dao.getWorkSpec(it)!!.input }
  }

  /** The network is there: every queued upload runs. */
  fun runUploads() = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getScheduledWork()
    .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(UUID.fromString(it.id)) }

  fun file(sessionId: String, name: String) = app.filesDir.resolve("sessions/$sessionId/$name")
}

/** The value of one form field of a multipart body. */
fun formPart(body: String, name: String) =
  Regex("name=\"$name\"(?:; filename=\"[^\"]*\")?\\r\\n(?:.+\\r\\n)*\\r\\n(.*)\\r\\n").find(body)?.groupValues?.get(1)
