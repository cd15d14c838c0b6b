// Stand-in for the device's side of screen capture: the system's IMediaProjection token that the
// consent dialog's result carries under MediaProjectionManager.EXTRA_MEDIA_PROJECTION, so that
// getMediaProjection gives a real MediaProjection under Robolectric. stop() is the system revoking
// the projection: it tells every registered callback.
package device

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager

class MediaProjectionBinder : IMediaProjection.Stub() {
  private val callbacks = mutableListOf<IMediaProjectionCallback>()
  private var started = false
  private var launchCookie: ActivityOptions.LaunchCookie? = null
  private var taskId = -1

  /** The result the consent dialog returns when the user allows capture. */
  fun consentResult(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this)

  override fun start(callback: IMediaProjectionCallback) {
    started = true
    registerCallback(callback)
  }

  override fun stop() {
    if (!started) return
    started = false
    callbacks.toList().forEach { it.onStop() }
  }

  override fun canProjectAudio() = false
  override fun canProjectVideo() = true
  override fun canProjectSecureVideo() = false
  override fun applyVirtualDisplayFlags(flags: Int) = flags
  override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
  override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks.removeIf { it.asBinder() == callback.asBinder() } }
  override fun getLaunchCookie() = launchCookie
  override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) { launchCookie = cookie }
  override fun getTaskId() = taskId
  override fun setTaskId(id: Int) { taskId = id }
  override fun isValid() = started
  override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
