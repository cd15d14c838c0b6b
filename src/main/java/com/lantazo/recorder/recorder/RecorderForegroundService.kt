package com.lantazo.recorder.recorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.lantazo.recorder.R
import java.io.File
import org.json.JSONObject

/**
 * Records the screen of the prepared session as MPEG-4 chunks of at most maxChunkMb MiB, queues
 * each finished chunk for upload, and offers Stop and Add marker from its notification.
 */
class RecorderForegroundService : Service() {

  var recorder: MediaRecorder? = null
    private set
  private var display: VirtualDisplay? = null
  private var chunkFile: File? = null
  private var chunkSeq = 0

  private val projectionCallback = object : MediaProjection.Callback() {
    override fun onStop() = stopCapture(emitEvent = true)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_STOP -> stopCapture(intent.getBooleanExtra("emit_event", true))
      ACTION_ADD_MARKER -> addMarker()
      else -> startCapture(intent)
    }
    return START_NOT_STICKY
  }

  private fun startCapture(intent: Intent?) {
    startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    try {
      val config = RecorderRuntime.config ?: throw IllegalStateException("No prepared session")
      val data = intent?.getParcelableExtra("result_data", Intent::class.java)
      val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      val mediaProjection = data?.let { manager.getMediaProjection(intent.getIntExtra("result_code", 0), it) }
        ?: throw IllegalStateException("No media projection granted")
      projection = mediaProjection
      // Android 14 requires the callback before any capture starts.
      mediaProjection.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
      val rec = newRecorder()
      val metrics = resources.displayMetrics
      display = mediaProjection.createVirtualDisplay(
        "recorder", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rec.surface, null, null,
      )
      rec.start()
      RecorderRuntime.startTimeMs.set(System.currentTimeMillis())
      RecorderRuntime.isRecording = true
      RecorderRuntime.sessionPhase = SessionPhase.RECORDING
      ScreenCaptureCoordinator.resolveRecordingStarted()
    } catch (e: Exception) {
      releaseCapture()
      ScreenCaptureCoordinator.rejectRecordingStart("CAPTURE_ERROR", e.message ?: e.toString())
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }

  /** Prepares a recorder writing into the next chunk file of the session's video folder. */
  private fun newRecorder(): MediaRecorder {
    val config = RecorderRuntime.config!!
    chunkSeq = RecorderRuntime.chunkSeq.getAndIncrement()
    val file = File(File(SessionStorage.sessionDir(this, config.sessionId), "video"), "chunk_%05d.mp4".format(chunkSeq))
    file.parentFile?.mkdirs()
    chunkFile = file
    val metrics = resources.displayMetrics
    return MediaRecorder(this).apply {
      setVideoSource(MediaRecorder.VideoSource.SURFACE)
      setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      setVideoEncoder(MediaRecorder.VideoEncoder.H264)
      setVideoSize(metrics.widthPixels, metrics.heightPixels)
      setMaxFileSize(config.maxChunkMb * 1024L * 1024L)
      setOutputFile(file.path)
      setOnInfoListener { _, what, _ ->
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) nextChunk()
      }
      prepare()
      recorder = this
    }
  }

  /** The recorder stopped at the size limit: queue its chunk and go on into the next one. */
  private fun nextChunk() {
    recorder?.release()
    UploadManager.enqueueFile(this, chunkFile!!, "video", chunkSeq)
    val rec = newRecorder()
    display?.surface = rec.surface
    rec.start()
  }

  private fun stopCapture(emitEvent: Boolean) {
    if (RecorderRuntime.isRecording) {
      val sessionId = RecorderRuntime.config?.sessionId ?: ""
      val durationMs = System.currentTimeMillis() - RecorderRuntime.startTimeMs.get()
      recorder?.let { runCatching { it.stop() } }
      chunkFile?.let { UploadManager.enqueueFile(this, it, "video", chunkSeq) }
      RecorderRuntime.isRecording = false
      RecorderRuntime.sessionPhase = SessionPhase.STOPPED
      releaseCapture()
      if (emitEvent) {
        RecorderEvents.emit(
          "recordingStopped",
          Arguments.createMap().apply {
            putString("session_id", sessionId)
            putDouble("duration_ms", durationMs.toDouble())
          },
        )
      }
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /** Gives back the recorder, the virtual display and the projection. */
  private fun releaseCapture() {
    recorder?.release()
    recorder = null
    chunkFile = null
    display?.release()
    display = null
    projection?.let {
      projection = null
      it.unregisterCallback(projectionCallback)
      it.stop()
    }
  }

  private fun addMarker() {
    val config = RecorderRuntime.config ?: return
    if (!RecorderRuntime.isRecording) return
    SessionStorage.appendJsonl(
      this,
      config.sessionId,
      "events/markers.jsonl",
      JSONObject().apply {
        put("seq", RecorderRuntime.markerSeq.getAndIncrement())
        put("t_ms", System.currentTimeMillis() - RecorderRuntime.startTimeMs.get())
        put("type", "manual")
      },
    )
  }

  private fun notification(): Notification {
    val name = getString(R.string.app_name)
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
      .createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW))
    fun action(label: String, action: String) = Notification.Action.Builder(
      null,
      label,
      PendingIntent.getService(
        this, action.hashCode(), Intent(this, javaClass).setAction(action), PendingIntent.FLAG_IMMUTABLE,
      ),
    ).build()
    return Notification.Builder(this, CHANNEL_ID)
      .setContentTitle(name)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setOngoing(true)
      .addAction(action("Stop", ACTION_STOP))
      .addAction(action("Add marker", ACTION_ADD_MARKER))
      .build()
  }

  companion object {
    const val ACTION_STOP = "com.lantazo.recorder.STOP_RECORDING"
    const val ACTION_ADD_MARKER = "com.lantazo.recorder.ADD_MARKER"
    private const val CHANNEL_ID = "recorder"
    private const val NOTIFICATION_ID = 1

    /** The projection the running capture holds; null while nothing is captured. */
    @Volatile
    var projection: MediaProjection? = null
  }
}
