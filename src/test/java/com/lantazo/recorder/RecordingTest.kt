package com.lantazo.recorder

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.WritableMap
import com.lantazo.recorder.recorder.RecorderForegroundService
import com.lantazo.recorder.recorder.RecorderRuntime
import com.lantazo.recorder.recorder.SessionPhase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
  private val host = Host().apply { prepare() }

  private fun queuedVideo() = host.queued().values
    .filter { it.getString("stream") == "video" }.map { it.getInt("seq", -1) }

  @Test
  fun startRecordingResolvesOnceCaptureRuns() {
    assertEquals("", host.startRecording().code)
    assertEquals(SessionPhase.RECORDING, RecorderRuntime.sessionPhase)
    assertTrue(RecorderRuntime.isRecording)
    assertNotNull(RecorderForegroundService.projection)
    assertEquals("granted", host.call { host.module.getPermissionStatus(it) }.map["screenRecording"])
  }

  @Test
  fun consentIsAskedFromTheCurrentActivity() {
    host.reactContext.onHostResume(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
    assertEquals("", host.startRecording().code)
  }

  @Test
  fun fullChunkIsQueuedAndRecordingGoesOn() {
    host.startRecording()
    val first = host.service!!.recorder!!
    assertEquals(1024L * 1024L, shadowOf(first).maxFileSize)
    shadowOf(first).infoListener.onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0)
    assertEquals(listOf(0), queuedVideo())
    val next = shadowOf(host.service!!.recorder!!)
    assertTrue(next.outputPath.endsWith("s1/video/chunk_00001.mp4"))
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, next.state)
  }

  @Test
  fun stopThroughModuleQueuesLastChunkWithoutEvent() {
    host.startRecording()
    val result = host.stopRecording().map
    assertEquals("s1", result["session_id"])
    assertEquals(SessionPhase.STOPPED, RecorderRuntime.sessionPhase)
    assertNull(RecorderForegroundService.projection)
    assertEquals(listOf(0), queuedVideo())
    assertTrue(shadowOf(host.service).isStoppedBySelf)
    assertEquals(emptyList<Any>(), host.events)
  }

  @Test
  fun stopsTheModuleDidNotAskForTellJavaScript() {
    host.startRecording()
    host.deliver(host.notificationAction(0))
    assertEquals("recordingStopped", host.events.single().first)
    assertEquals(SessionPhase.STOPPED, RecorderRuntime.sessionPhase)

    host.call { host.module.releaseSession(it) }
    host.prepare("s2")
    host.startRecording()
    host.projectionBinder.stop()
    shadowOf(Looper.getMainLooper()).idle()
    val (name, data) = host.events.last()
    assertEquals("recordingStopped" to "s2", name to (data as WritableMap).toHashMap()["session_id"])
    assertNull(RecorderForegroundService.projection)
  }

  @Test
  fun markersFromTheNotification() {
    host.startRecording()
    repeat(2) { host.deliver(host.notificationAction(1)) }
    val lines = host.file("s1", "events/markers.jsonl").readLines().map { JSONObject(it) }
    assertEquals(listOf(0, 1), lines.map { it.getInt("seq") })
  }

  @Test
  fun startRecordingErrors() {
    val denied = host.startRecording(resultCode = Activity.RESULT_CANCELED, result = null)
    assertEquals("PERMISSION_DENIED", denied.code)

    val noProjection = host.startRecording(result = Intent())
    assertEquals("CAPTURE_ERROR", noProjection.code)
    assertEquals(SessionPhase.PREPARED, RecorderRuntime.sessionPhase)
    assertTrue(shadowOf(host.service).isStoppedBySelf)

    val first = host.call { host.module.startRecording(it) }
    assertEquals("PENDING", host.call { host.module.startRecording(it) }.code)
    shadowOf(host.activity).receiveResult(
      shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null,
    )
    assertEquals("PERMISSION_DENIED", first.code)

    host.call { host.module.releaseSession(it) }
    assertEquals("SESSION_NOT_PREPARED", host.startRecording().code)
  }
}
