package com.lantazo.recorder

import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.lantazo.recorder.recorder.RecorderAccessibilityService
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, outside the default test run: the hosts do their part (see Host) and the module's
 * methods are called as the app's JavaScript calls them, printing each promise and event.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderExample {
  @Test
  fun run() {
    val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    repeat(10) { server.enqueue(MockResponse()) }
    val host = Host()
    val module = host.module
    val url = server.url("/upload").toString()
    fun show(call: String, promise: TestPromise) = println("$call -> $promise")
    fun showFile(name: String) = host.file("s1", name).readLines().forEach { println("  $name: $it") }

    show("getCapabilities", host.call { module.getCapabilities(it) })
    show("getPermissionStatus", host.call { module.getPermissionStatus(it) })
    val missingField = JSONObject(host.config()).apply { remove("maxChunkMb") }.toString()
    show("prepareSession (no maxChunkMb)", host.call { module.prepareSession(missingField, it) })
    show("prepareSession", host.prepare(uploadUrl = url))
    show("getRecordingStatus", host.call { module.getRecordingStatus(it) })
    host.installApp("com.example.target")
    show("launchExternalApp(com.example.target)", host.call { module.launchExternalApp("com.example.target", it) })
    show("launchExternalApp(com.example.missing)", host.call { module.launchExternalApp("com.example.missing", it) })
    show("openRequiredSettings", host.call { module.openRequiredSettings(it) })

    val accessibility = Robolectric.setupService(RecorderAccessibilityService::class.java)
    host.connect(accessibility)
    show("getPermissionStatus (accessibility on)", host.call { module.getPermissionStatus(it) })

    show("startRecording (user allows capture)", host.startRecording())
    show("getRecordingStatus", host.call { module.getRecordingStatus(it) })
    show("getPermissionStatus", host.call { module.getPermissionStatus(it) })
    repeat(2) { host.deliver(host.notificationAction(1)) }
    showFile("events/markers.jsonl")
    accessibility.onAccessibilityEvent(
      AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { text.add("Pay") },
    )
    val root = AccessibilityNodeInfo().apply { className = "android.widget.LinearLayout" }
    shadowOf(root).addChild(AccessibilityNodeInfo().apply { text = "Order placed" })
    shadowOf(accessibility).setRootInActiveWindow(root)
    accessibility.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
    showFile("events/accessibility.jsonl")
    showFile("events/ui_tree.jsonl")

    show("stopRecording", host.stopRecording())
    println("(Robolectric's MediaRecorder writes no bytes, so the video chunk has no file to send.)")
    host.runUploads()
    repeat(server.requestCount) {
      val request = server.takeRequest()
      val body = request.body.readUtf8()
      println(
        "server got: stream=${formPart(body, "stream")} seq=${formPart(body, "seq")} " +
          "sha256=${formPart(body, "sha256")} file=${Regex("filename=\"([^\"]+)\"").find(body)?.groupValues?.get(1)} " +
          "bearer=${request.getHeader("Authorization") == "Bearer tok"}",
      )
    }
    show("getUploadStatus", host.call { module.getUploadStatus(it) })
    show("releaseSession", host.call { module.releaseSession(it) })
    show("deleteLocalSession(s1)", host.call { module.deleteLocalSession("s1", it) })

    host.prepare("s2", url)
    show("startRecording (s2)", host.startRecording())
    host.deliver(host.notificationAction(0))
    host.events.forEach { (name, data) -> println("event to JavaScript: $name $data") }
    server.shutdown()
  }
}
