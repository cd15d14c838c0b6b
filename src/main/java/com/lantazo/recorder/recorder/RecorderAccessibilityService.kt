package com.lantazo.recorder.recorder

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logs UI events to events/accessibility.jsonl and, on each window change, a snapshot of the UI
 * tree to events/ui_tree.jsonl, while a session is recording.
 */
class RecorderAccessibilityService : AccessibilityService() {

  override fun onServiceConnected() {
    super.onServiceConnected()
    connected = true
  }

  override fun onUnbind(intent: Intent?): Boolean {
    connected = false
    return super.onUnbind(intent)
  }

  override fun onDestroy() {
    connected = false
    super.onDestroy()
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent) {
    val config = RecorderRuntime.config ?: return
    if (!RecorderRuntime.isRecording) return
    val elapsed = System.currentTimeMillis() - RecorderRuntime.startTimeMs.get()
    SessionStorage.appendJsonl(
      this,
      config.sessionId,
      "events/accessibility.jsonl",
      JSONObject().apply {
        put("seq", RecorderRuntime.eventSeq.getAndIncrement())
        put("t_ms", elapsed)
        put("type", AccessibilityEvent.eventTypeToString(event.eventType))
        put("package", event.packageName?.toString())
        put("class", event.className?.toString())
        put("text", event.text.joinToString(" "))
        put("content_description", event.contentDescription?.toString())
      },
    )
    if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
      val root = rootInActiveWindow ?: return
      SessionStorage.appendJsonl(
        this,
        config.sessionId,
        "events/ui_tree.jsonl",
        JSONObject().apply {
          put("seq", RecorderRuntime.eventSeq.getAndIncrement())
          put("t_ms", elapsed)
          put("root", snapshot(root))
        },
      )
    }
  }

  private fun snapshot(node: AccessibilityNodeInfo): JSONObject {
    val bounds = Rect().also { node.getBoundsInScreen(it) }
    val children = JSONArray()
    for (i in 0 until node.childCount) {
      node.getChild(i)?.let { children.put(snapshot(it)) }
    }
    return JSONObject().apply {
      put("class", node.className?.toString())
      put("text", node.text?.toString())
      put("content_description", node.contentDescription?.toString())
      put("view_id", node.viewIdResourceName)
      put("bounds", JSONArray(listOf(bounds.left, bounds.top, bounds.right, bounds.bottom)))
      put("children", children)
    }
  }

  override fun onInterrupt() {}

  companion object {
    @Volatile
    private var connected = false

    /** True while the system has the service connected. */
    fun isEnabled(): Boolean = connected
  }
}
