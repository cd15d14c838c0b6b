/*
 * Holds one session's settings as parsed by `prepareSession`; the runtime keeps the current one.
 */
package com.lantazo.recorder.recorder

import org.json.JSONObject

data class RecorderSessionConfig(
    val sessionId: String,
    val uploadUrl: String,
    val authToken: String,
    val maxChunkMb: Int,
    val taskJson: JSONObject,
    val deviceJson: JSONObject,
    val recorderVersion: String,
)
