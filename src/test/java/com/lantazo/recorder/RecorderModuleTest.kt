package com.lantazo.recorder

import android.content.Intent
import android.provider.Settings
import com.lantazo.recorder.recorder.RecorderRuntime
import com.lantazo.recorder.recorder.SessionPhase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecorderModuleTest {
  private val host = Host()
  private val module = host.module

  @Test
  fun capabilities() {
    val map = host.call { module.getCapabilities(it) }.map
    assertEquals("android", map["platform"])
    assertEquals(false, map["audio"])
    assertEquals(true, map["manualMarkers"])
  }

  @Test
  fun permissionStatusWithoutProjectionOrAccessibility() {
    val map = host.call { module.getPermissionStatus(it) }.map
    assertEquals(mapOf("screenRecording" to "missing", "accessibility" to "missing"), map)
  }

  @Test
  fun recordingStatusOfPreparedSession() {
    host.prepare()
    val map = host.call { module.getRecordingStatus(it) }.map
    assertEquals(false, map["is_recording"])
    assertEquals("s1", map["session_id"])
    assertEquals("prepared", map["session_phase"])
    assertEquals("t1", map["task_id"])
    assertEquals("Checkout", map["task_title"])
  }

  @Test
  fun launchExternalApp() {
    val component = host.installApp("com.example.target")
    assertEquals("", host.call { module.launchExternalApp("com.example.target", it) }.code)
    val started = shadowOf(host.app).nextStartedActivity
    assertEquals(component, started.component)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    assertEquals("NOT_FOUND", host.call { module.launchExternalApp("com.example.missing", it) }.code)
  }

  @Test
  fun openRequiredSettings() {
    assertEquals("", host.call { module.openRequiredSettings(it) }.code)
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
  }

  @Test
  fun prepareSessionWritesItsFiles() {
    assertEquals("", host.prepare().code)
    assertEquals(SessionPhase.PREPARED, RecorderRuntime.sessionPhase)
    assertEquals("1.0", JSONObject(host.file("s1", "session.json").readText()).getString("recorder_version"))
    assertEquals("t1", JSONObject(host.file("s1", "task.json").readText()).getString("task_id"))
    assertEquals("robolectric", JSONObject(host.file("s1", "device.json").readText()).getString("model"))
  }

  @Test
  fun prepareRejectsBadConfigAndSecondSession() {
    val bad = host.call { module.prepareSession(JSONObject(host.config()).apply { remove("authToken") }.toString(), it) }
    assertEquals("PREPARE_ERROR", bad.code)
    assertEquals(SessionPhase.IDLE, RecorderRuntime.sessionPhase)
    assertNull(RecorderRuntime.config)

    host.prepare()
    assertEquals("SESSION_NOT_IDLE", host.prepare("s2").code)
    assertEquals("s1", RecorderRuntime.config?.sessionId)
  }

  @Test
  fun uploadStatusOfNewSession() {
    host.prepare()
    val map = host.call { module.getUploadStatus(it) }.map
    assertEquals("s1", map["session_id"])
    assertEquals(0, map["pending_files"])
    assertEquals(0, map["uploaded_files"])
    assertEquals(true, map["is_upload_complete"])
  }

  @Test
  fun releaseSession() {
    host.prepare()
    RecorderRuntime.sessionPhase = SessionPhase.RECORDING
    assertEquals("SESSION_RECORDING", host.call { module.releaseSession(it) }.code)

    RecorderRuntime.sessionPhase = SessionPhase.STOPPED
    assertEquals("", host.call { module.releaseSession(it) }.code)
    assertEquals(SessionPhase.IDLE, RecorderRuntime.sessionPhase)
    assertNull(RecorderRuntime.config)
  }

  @Test
  fun deleteLocalSession() {
    host.prepare()
    host.call { module.deleteLocalSession("old", it) }
    assertTrue(host.file("s1", "session.json").exists())
    assertEquals("s1", RecorderRuntime.config?.sessionId)

    assertEquals("", host.call { module.deleteLocalSession("s1", it) }.code)
    assertFalse(host.file("s1", "").exists())
    assertEquals(SessionPhase.IDLE, RecorderRuntime.sessionPhase)
  }
}
