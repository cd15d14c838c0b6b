package com.lantazo.recorder.recorder

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File

object UploadManager {
  fun enqueueFile(context: Context, file: File, stream: String, seq: Int) {
    // Without a runtime config nothing is enqueued and the file is silently skipped.
    val config = RecorderRuntime.config ?: return
    val data = Data.Builder()
      .putString(UploadWorker.KEY_FILE_PATH, file.absolutePath)
      .putString(UploadWorker.KEY_STREAM, stream)
      .putInt(UploadWorker.KEY_SEQ, seq)
      .putString(UploadWorker.KEY_UPLOAD_URL, config.uploadUrl)
      .putString(UploadWorker.KEY_AUTH_TOKEN, config.authToken)
      .putString(UploadWorker.KEY_SESSION_ID, config.sessionId)
      .build()
    val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
      .setInputData(data)
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build(),
      )
      .build()
    // Each request is enqueued unnamed, so calling twice for a file uploads it twice.
    WorkManager.getInstance(context).enqueue(request)
  }

  fun enqueuePendingUploads(context: Context) {
    val config = RecorderRuntime.config ?: return
    val eventsDir = SessionStorage.eventsDir(context, config.sessionId)
    // listFiles returns null when the directory is missing; then nothing is enqueued.
    eventsDir.listFiles()?.forEach { file ->
      if (file.extension == "jsonl") {
        enqueueJsonlFile(context, file)
      }
    }
  }

  private fun enqueueJsonlFile(context: Context, file: File) {
    RecorderRuntime.config ?: return
    // Order matters: a name matching several keywords takes the first branch.
    val stream = when {
      file.name.contains("accessibility") -> "accessibility"
      file.name.contains("ui_tree") -> "ui_tree"
      file.name.contains("markers") -> "marker"
      else -> "events"
    }
    // The sequence number comes from the session's sequence counter, which numbers the video
    // chunks too; the uploaded-files counter counts only what the worker has sent.
    enqueueFile(context, file, stream, RecorderRuntime.chunkSeq.getAndIncrement())
  }
}
