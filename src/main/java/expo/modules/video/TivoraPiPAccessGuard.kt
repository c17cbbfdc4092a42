/*
 * Gates playback and automatic picture-in-picture for one video view on a time limit.
 * setRemainingMs turns a duration into a deadline on the elapsed-realtime clock and schedules an
 * expiry callback on the main thread. enforceAccess pauses the player and refreshes autoEnterPiP
 * once that deadline passes or playback is dismissed. Listener callbacks, source changes and
 * playback requests all lead back to these checks.
 */
package expo.modules.video

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import expo.modules.video.player.VideoPlayer
import java.lang.ref.WeakReference

/**
 * Pauses playback and turns off PiP auto-enter once access has expired
 * or the viewer has dismissed playback.
 */
class TivoraPiPAccessGuard(view: VideoView) : Player.Listener {
  /**
   * Held weakly so the guard does not keep the view alive, and each use copes with a cleared
   * reference.
   */
  private val viewRef = WeakReference(view)
  private val handler = Handler(Looper.getMainLooper())
  private var boundPlayer: VideoPlayer? = null
  private var released = false
  private var hasDeadline = false
  private var deadlineElapsedMs = 0L
  private var unlimitedAccess = false
  private var lastRemainingMs: Double? = null
  private var requestedAutoEnter = false
  private var dismissed = false
  private var lastPlaybackIntentId: Double? = null

  private val expiry = Runnable { enforceAccess() }

  fun setRemainingMs(remainingMs: Double?) {
    if (released) return
    // Once a deadline exists, a repeat of the same value is ignored, including null after null.
    if (hasDeadline && lastRemainingMs == remainingMs) return
    hasDeadline = true
    lastRemainingMs = remainingMs
    // A value of -1 means access never expires.
    unlimitedAccess = remainingMs == -1.0
    handler.removeCallbacks(expiry)

    // Null, NaN, infinite, zero and negative values all give a delay of 0. The deadline is then
    // now, so access is denied at once unless the value was -1. Example: 5000.0 at elapsed time
    // 1000 gives a deadline of 6000, with expiry posted 5000 ms later.
    val remainingDelayMs = remainingMs
      ?.takeIf { it.isFinite() && it > 0.0 }
      ?.toLong()
      ?: 0L
    val nowElapsedMs = SystemClock.elapsedRealtime()
    // Clamping the delay keeps now plus the delay from overflowing Long.
    val maxRemainingMs = Long.MAX_VALUE - nowElapsedMs
    deadlineElapsedMs = nowElapsedMs + remainingDelayMs.coerceAtMost(maxRemainingMs)
    if (!unlimitedAccess && remainingDelayMs > 0L) {
      handler.postDelayed(expiry, deadlineElapsedMs - nowElapsedMs)
    }
    enforceAccess()
  }

  fun bindPlayer(player: VideoPlayer?) {
    if (released) return
    boundPlayer?.player?.removeListener(this)
    boundPlayer = player
    player?.player?.addListener(this)
    enforceAccess()
  }

  fun requestAutoEnter(enabled: Boolean) {
    requestedAutoEnter = enabled
    applyAutoEnter()
  }

  fun requestPlayback(intentId: Double?) {
    if (released || intentId == null || !intentId.isFinite()) return
    val previousIntentId = lastPlaybackIntentId
    lastPlaybackIntentId = intentId
    // The first id is only recorded. Play starts only when a later positive id differs from the
    // previous one.
    if (previousIntentId == null || previousIntentId == intentId || intentId <= 0) return

    val view = viewRef.get() ?: return
    if (!view.tivoraIsActivityResumed()) return
    if (!hasDeadline || !accessAllowed()) return

    dismissed = false
    enforceAccess()
    if (hasDeadline && accessAllowed()) {
      boundPlayer?.player?.play()
    }
  }

  fun dismiss() {
    dismissed = true
    boundPlayer?.player?.pause()
    viewRef.get()?.wasAutoPaused = false
    applyAutoEnter()
  }

  fun sourceChanged() {
    val view = viewRef.get()
    if (view?.tivoraIsActivityResumed() == true) dismissed = false
    enforceAccess()
  }

  fun canEnterPiP(): Boolean {
    return hasDeadline && accessAllowed() && !dismissed
  }

  fun enforceAccess() {
    if (released) return
    // Pause immediately once playback was dismissed or access has expired.
    if (dismissed || (hasDeadline && !accessAllowed())) {
      boundPlayer?.player?.pause()
      viewRef.get()?.wasAutoPaused = false
    }
    applyAutoEnter()
    if (!hasDeadline || unlimitedAccess) return
    // Removing the callback before posting keeps at most one expiry pending, always rescheduled
    // from the stored deadline.
    handler.removeCallbacks(expiry)
    val remaining = deadlineElapsedMs - SystemClock.elapsedRealtime()
    if (remaining > 0) handler.postDelayed(expiry, remaining)
  }

  override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    // Undoes a play request made while playback is dismissed or access has expired.
    if (playWhenReady && (dismissed || (hasDeadline && !accessAllowed()))) {
      boundPlayer?.player?.pause()
      applyAutoEnter()
    }
  }

  fun release() {
    if (released) return
    released = true
    handler.removeCallbacks(expiry)
    boundPlayer?.player?.removeListener(this)
    boundPlayer = null
    viewRef.clear()
  }

  private fun accessAllowed(): Boolean {
    return unlimitedAccess || SystemClock.elapsedRealtime() < deadlineElapsedMs
  }

  private fun applyAutoEnter() {
    val view = viewRef.get() ?: return
    view.autoEnterPiP =
      requestedAutoEnter && canEnterPiP() && VideoView.isPictureInPictureSupported(view.context)
  }
}
