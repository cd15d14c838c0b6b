/*
 * Holds the process-wide state of the current session, shared across threads: volatile fields for
 * config, phase and the recording flag, plus atomic sequence and upload counters.
 * `resetUploadCounters` zeroes only the upload figures when a session is prepared. `clear` returns
 * everything to IDLE defaults.
 */
package com.lantazo.recorder.recorder

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object RecorderRuntime {
    @Volatile
    var config: RecorderSessionConfig? = null

    @Volatile
    var isRecording: Boolean = false

    @Volatile
    var sessionPhase: SessionPhase = SessionPhase.IDLE

    val startTimeMs = AtomicLong(0L)
    val eventSeq = AtomicInteger(0)
    val markerSeq = AtomicInteger(0)
    val chunkSeq = AtomicInteger(0)
    val pendingUploads = AtomicInteger(0)
    val uploadedFiles = AtomicInteger(0)
    val failedUploads = AtomicInteger(0)
    val bytesUploaded = AtomicLong(0)

    fun resetUploadCounters() {
        pendingUploads.set(0)
        uploadedFiles.set(0)
        failedUploads.set(0)
        bytesUploaded.set(0)
    }

    fun clear() {
        config = null
        isRecording = false
        sessionPhase = SessionPhase.IDLE
        startTimeMs.set(0L)
        eventSeq.set(0)
        markerSeq.set(0)
        chunkSeq.set(0)
        resetUploadCounters()
    }
}
