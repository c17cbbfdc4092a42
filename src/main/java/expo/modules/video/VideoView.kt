/*
 * Shows an ExoPlayer's video on a SurfaceView child and ties its playback to the hosting
 * activity's lifecycle and to an access guard. When a player is assigned to videoPlayer, the
 * surface and a playlist-change listener move from the old player to the new one, and the guard
 * receives the new player. Lifecycle callbacks are registered on the application during
 * construction. They pause playing video when the activity pauses outside picture-in-picture,
 * record that pause in wasAutoPaused, and restart playback when the same activity resumes. When
 * the activity is destroyed, the callbacks unregister themselves and the guard is released.
 */
package expo.modules.video

import android.app.Activity
import android.app.Application
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import expo.modules.video.player.VideoPlayer

/**
 * Shows a [VideoPlayer]'s video, with playback and picture-in-picture guarded by
 * [TivoraPiPAccessGuard]. Playback that the view pauses because its activity left the foreground
 * resumes when the activity returns.
 */
class VideoView(context: Context) : FrameLayout(context) {
  /**
   * Callers use the guard to set remaining access time, to request playback or picture-in-picture,
   * and to dismiss playback. The videoPlayer setter below hands it each player.
   */
  val accessGuard = TivoraPiPAccessGuard(this)

  /**
   * Set when this view paused playback because its activity left the foreground; the guard clears
   * it once access expires or playback is dismissed.
   */
  var wasAutoPaused = false

  /**
   * The surface is added as the only child at construction, so it exists before any player is
   * attached through setVideoSurfaceView.
   */
  private val surfaceView = SurfaceView(context).also { addView(it) }
  /**
   * Follows baseContext through each ContextWrapper until one is an Activity, or yields null if
   * none is. With null, no lifecycle callbacks are registered and autoEnterPiP only stores the
   * flag. For example, a theme wrapper around MainActivity yields the activity on the second step.
   */
  private val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
    .firstNotNullOfOrNull { it as? Activity }

  var autoEnterPiP = false
    set(value) {
      field = value
      // Auto-enter parameters exist only from API 31 (S). The feature check keeps devices without
      // picture-in-picture from being given parameters, but the field above still keeps the
      // requested value.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isPictureInPictureSupported(context)) {
        activity?.setPictureInPictureParams(PictureInPictureParams.Builder().setAutoEnterEnabled(value).build())
      }
    }

  private val sourceListener = object : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
      // Only a replaced playlist counts as a new source, for example from setMediaItem.
      // Transitions caused by repeat, seek or advancing within the playlist are ignored.
      if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) accessGuard.sourceChanged()
    }
  }

  var videoPlayer: VideoPlayer? = null
    set(value) {
      // The old player is detached first so it stops drawing to the shared surface and stops
      // reporting source changes. Assigning the same player again removes its listener and then
      // adds it back, so no duplicate listener is registered.
      field?.player?.run {
        removeListener(sourceListener)
        clearVideoSurfaceView(surfaceView)
      }
      field = value
      value?.player?.run {
        addListener(sourceListener)
        setVideoSurfaceView(surfaceView)
      }
      // This is also called with null, so the guard hears when the view has no player.
      accessGuard.bindPlayer(value)
    }

  private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(paused: Activity) {
      val player = videoPlayer?.player ?: return
      // Pauses of other activities, pauses while in picture-in-picture (where the video keeps
      // showing), and players already paused are all skipped. As a result, wasAutoPaused is set
      // only when this view itself stopped playback.
      if (paused !== activity || paused.isInPictureInPictureMode || !player.playWhenReady) return
      player.pause()
      wasAutoPaused = true
    }

    override fun onActivityResumed(resumed: Activity) {
      // Restarts only what this view paused, so a pause made by the user before leaving stays in
      // place.
      if (resumed !== activity || !wasAutoPaused) return
      wasAutoPaused = false
      videoPlayer?.player?.play()
    }

    /** The view cannot outlive its activity, so the guard stops with it. */
    override fun onActivityDestroyed(destroyed: Activity) {
      if (destroyed !== activity) return
      // Unregistering here keeps the application from calling back into a view whose activity is
      // gone.
      destroyed.application.unregisterActivityLifecycleCallbacks(this)
      accessGuard.release()
    }

    override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(started: Activity) {}

    override fun onActivityStopped(stopped: Activity) {}

    override fun onActivitySaveInstanceState(saving: Activity, outState: Bundle) {}
  }

  init {
    activity?.application?.registerActivityLifecycleCallbacks(activityCallbacks)
  }

  /**
   * Returns false when there is no hosting activity.
   */
  fun tivoraIsActivityResumed(): Boolean = activity?.isResumed == true

  companion object {
    /**
     * Picture-in-picture needs at least API 26 (O), and the device must also declare the system
     * feature. Both conditions must hold.
     */
    fun isPictureInPictureSupported(context: Context): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
  }
}
