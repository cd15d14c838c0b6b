package com.lantazo.recorder.recorder

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * One folder per session under the app's files dir: the session's JSON files at its top, video
 * chunks under video/ and event logs under events/, the paths UploadWorker reports.
 */
object SessionStorage {
  fun sessionDir(context: Context, sessionId: String): File =
    File(File(context.filesDir, "sessions"), sessionId)

  fun eventsDir(context: Context, sessionId: String): File = File(sessionDir(context, sessionId), "events")

  fun writeJson(context: Context, sessionId: String, name: String, json: JSONObject) {
    val file = File(sessionDir(context, sessionId), name)
    file.parentFile?.mkdirs()
    file.writeText(json.toString())
  }

  /** Appends one JSON object a line; synchronized so the worker and the services can append at once. */
  @Synchronized
  fun appendJsonl(context: Context, sessionId: String, name: String, json: JSONObject) {
    val file = File(sessionDir(context, sessionId), name)
    file.parentFile?.mkdirs()
    file.appendText(json.toString() + "\n")
  }

  fun deleteSession(context: Context, sessionId: String) {
    sessionDir(context, sessionId).deleteRecursively()
  }
}
