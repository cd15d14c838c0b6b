package com.lantazo.recorder

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.lantazo.recorder.recorder.RecorderAccessibilityService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {
  private val host = Host().apply { prepare() }
  private val service = Robolectric.setupService(RecorderAccessibilityService::class.java)

  private fun lines(name: String) = host.file("s1", "events/$name").readLines().map { JSONObject(it) }

  @Test
  fun eventsAreLoggedOnlyWhileRecording() {
    val click = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { text.add("Pay") }
    service.onAccessibilityEvent(click)
    assertFalse(host.file("s1", "events/accessibility.jsonl").exists())

    host.startRecording()
    repeat(2) { service.onAccessibilityEvent(click) }
    assertEquals(listOf(0, 1), lines("accessibility.jsonl").map { it.getInt("seq") })
    assertEquals("TYPE_VIEW_CLICKED", lines("accessibility.jsonl")[0].getString("type"))
    assertEquals("Pay", lines("accessibility.jsonl")[0].getString("text"))
  }

  @Test
  fun windowChangeWritesTreeSnapshot() {
    val root = AccessibilityNodeInfo().apply { className = "android.widget.FrameLayout" }
    shadowOf(root).addChild(AccessibilityNodeInfo().apply { text = "Checkout" })
    shadowOf(service).setRootInActiveWindow(root)
    host.startRecording()
    service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    val snapshot = lines("ui_tree.jsonl").single()
    assertEquals(1, snapshot.getInt("seq"))
    val tree = snapshot.getJSONObject("root")
    assertEquals("android.widget.FrameLayout", tree.getString("class"))
    assertEquals("Checkout", tree.getJSONArray("children").getJSONObject(0).getString("text"))
  }

  @Test
  fun permissionStatusFollowsTheConnection() {
    fun status() = host.call { host.module.getPermissionStatus(it) }.map["accessibility"]
    assertEquals("missing", status())
    host.connect(service)
    assertEquals("granted", status())
    service.onUnbind(null)
    assertEquals("missing", status())
  }
}
