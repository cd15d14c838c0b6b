package com.lantazo.recorder.recorder

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

class UploadWorker(
  appContext: Context,
  params: WorkerParameters,
) : Worker(appContext, params) {
  override fun doWork(): Result {
    val filePath = inputData.getString(KEY_FILE_PATH) ?: return Result.failure()
    // A missing stream is treated as video, which places the file under the video path.
    val stream = inputData.getString(KEY_STREAM) ?: "video"
    val seq = inputData.getInt(KEY_SEQ, 0)
    val uploadUrl = inputData.getString(KEY_UPLOAD_URL) ?: return Result.failure()
    val authToken = inputData.getString(KEY_AUTH_TOKEN) ?: return Result.failure()
    val sessionId = inputData.getString(KEY_SESSION_ID) ?: return Result.failure()

    val file = File(filePath)
    // A deleted file fails permanently instead of retrying.
    if (!file.exists()) return Result.failure()

    return upload(file, stream, seq, uploadUrl, authToken, sessionId)
  }

  private fun upload(
    file: File,
    stream: String,
    seq: Int,
    uploadUrl: String,
    authToken: String,
    sessionId: String,
  ): Result {
    val sha256 = sha256(file)
    val relPath = when (stream) {
      "video", "replaykit" -> "video/${file.name}"
      "frame" -> "frames/${file.name}"
      else -> "events/${file.name}"
    }
    // The checksum line is appended on every attempt, so retries add duplicate entries.
    SessionStorage.appendJsonl(
      applicationContext,
      sessionId,
      "checksums.jsonl",
      JSONObject().apply {
        put("path", relPath)
        put("sha256", sha256)
        put("size_bytes", file.length())
      },
    )

    val body = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("stream", stream)
      .addFormDataPart("seq", seq.toString())
      .addFormDataPart("sha256", sha256)
      .addFormDataPart(
        "file",
        file.name,
        file.asRequestBody(
          when (stream) {
            "frame" -> "image/jpeg".toMediaType()
            else -> "application/octet-stream".toMediaType()
          },
        ),
      )
      .build()

    val request = Request.Builder()
      .url(uploadUrl)
      .addHeader("Authorization", "Bearer $authToken")
      .post(body)
      .build()

    // Balanced by the decrement in the finally block on every exit path, including early returns.
    RecorderRuntime.pendingUploads.incrementAndGet()
    return try {
      val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

      client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          RecorderRuntime.failedUploads.incrementAndGet()
          // Attempts 0, 1 and 2 retry; from the fourth run on the work fails permanently.
          return if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
      }
      // Counters and the manifest are updated only after a 2xx response.
      RecorderRuntime.uploadedFiles.incrementAndGet()
      RecorderRuntime.bytesUploaded.addAndGet(file.length())
      SessionStorage.appendJsonl(
        applicationContext,
        sessionId,
        "upload_manifest.jsonl",
        JSONObject().apply {
          put("path", relPath)
          put("sha256", sha256)
          put("stream", stream)
          put("seq", seq)
          put("uploaded", true)
        },
      )
      Result.success()
    } catch (e: Exception) {
      RecorderRuntime.failedUploads.incrementAndGet()
      if (runAttemptCount < 3) Result.retry() else Result.failure()
    } finally {
      RecorderRuntime.pendingUploads.decrementAndGet()
    }
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(8192)
      var bytesRead = input.read(buffer)
      // read returns -1 at end of stream; a zero-length read also stops the loop.
      while (bytesRead > 0) {
        digest.update(buffer, 0, bytesRead)
        bytesRead = input.read(buffer)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  companion object {
    const val KEY_FILE_PATH = "file_path"
    const val KEY_STREAM = "stream"
    const val KEY_SEQ = "seq"
    const val KEY_UPLOAD_URL = "upload_url"
    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_SESSION_ID = "session_id"
  }
}
