package com.lantazo.recorder

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.lantazo.recorder.recorder.RecorderRuntime
import com.lantazo.recorder.recorder.UploadManager
import com.lantazo.recorder.recorder.UploadWorker
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
  private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
  private val host = Host().apply { prepare(uploadUrl = server.url("/upload").toString()) }
  private val chunk = host.file("s1", "video/chunk_00000.mp4").apply { parentFile!!.mkdirs(); writeText("frames") }

  @After
  fun stopServer() = server.shutdown()

  private fun status() = host.call { host.module.getUploadStatus(it) }.map

  private fun runWorker(file: File, attempt: Int): Result {
    UploadManager.enqueueFile(host.app, file, "video", 0)
    val input = host.queued().values.last()
    return TestListenableWorkerBuilder.from(host.app, UploadWorker::class.java)
      .setInputData(input).setRunAttemptCount(attempt).build().startWork().get()
  }

  @Test
  fun queuedFileIsUploaded() {
    server.enqueue(MockResponse())
    UploadManager.enqueueFile(host.app, chunk, "video", 0)
    host.runUploads()

    val request = server.takeRequest()
    val body = request.body.readUtf8()
    val sha256 = MessageDigest.getInstance("SHA-256").digest("frames".toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals("Bearer tok", request.getHeader("Authorization"))
    assertEquals("video", formPart(body, "stream"))
    assertEquals("0", formPart(body, "seq"))
    assertEquals(sha256, formPart(body, "sha256"))
    assertEquals("frames", formPart(body, "file"))
    val checksum = JSONObject(host.file("s1", "checksums.jsonl").readText())
    assertEquals("video/chunk_00000.mp4", checksum.getString("path"))
    assertEquals(sha256, checksum.getString("sha256"))
    assertTrue(JSONObject(host.file("s1", "upload_manifest.jsonl").readText()).getBoolean("uploaded"))
    assertEquals(1, status()["uploaded_files"])
    assertEquals(6.0, status()["bytes_uploaded"])
    assertEquals(0, status()["pending_files"])
  }

  @Test
  fun serverErrorRetriesThenFails() {
    repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
    assertEquals(Result.retry(), runWorker(chunk, attempt = 0))
    assertEquals(Result.failure(), runWorker(chunk, attempt = 3))
    assertEquals(2, status()["failed_files"])
    assertEquals(0, status()["uploaded_files"])
  }

  @Test
  fun missingFileFailsWithoutRequest() {
    assertEquals(Result.failure(), runWorker(File(chunk.parentFile, "gone.mp4"), attempt = 0))
    assertEquals(0, server.requestCount)
  }

  @Test
  fun eventsFilesAreSortedIntoStreamsAndNotCountedAsUploaded() {
    for (name in listOf("accessibility", "ui_tree", "markers", "other")) {
      host.file("s1", "events/$name.jsonl").apply { parentFile!!.mkdirs(); writeText("{}\n") }
    }
    host.file("s1", "events/notes.txt").writeText("skip")
    UploadManager.enqueuePendingUploads(host.app)
    val queued = host.queued().values
    assertEquals(setOf("accessibility", "ui_tree", "marker", "events"), queued.map { it.getString("stream") }.toSet())
    assertEquals(4, queued.map { it.getInt("seq", -1) }.toSet().size)
    assertEquals(0, status()["uploaded_files"])
  }
}
