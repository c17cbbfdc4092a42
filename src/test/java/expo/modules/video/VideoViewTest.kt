/*
 * Drives VideoView and its access guard inside a resumed MainActivity, advancing time on
 * Robolectric's main looper. Each test grants access through the guard and then checks the
 * player's playWhenReady and the view's autoEnterPiP and wasAutoPaused. The cases covered are
 * expiry at the deadline, the -1 value, what auto-enter needs, dismissal and what lifts it,
 * pausing on leaving and resuming on return, and a view whose activity is destroyed.
 */
package expo.modules.video

import android.content.pm.PackageManager
import android.os.Looper
import androidx.media3.common.MediaItem
import app.fendabex.player.MainActivity
import expo.modules.video.player.VideoPlayer
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
  /**
   * setup() brings the activity to resumed, so the view's lifecycle callbacks see a real pause and
   * resume sequence.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  /**
   * The view is built on the activity itself, so its lifecycle callbacks get registered.
   */
  private val view = VideoView(activity).also { activity.setContentView(it) }
  private val player = VideoPlayer(activity).also { view.videoPlayer = it }.player
  private val guard = view.accessGuard

  /**
   * idleFor moves the looper clock forward and runs the delayed tasks that fall due in that
   * window, which is how the guard's deadline fires.
   */
  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Without this feature, isPictureInPictureSupported is false and autoEnterPiP stays false, as
   * the auto-enter test checks first.
   */
  private fun supportPiP() =
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)

  @Test
  fun accessEndsPlaybackAndPictureInPictureAtTheDeadline() {
    supportPiP()
    guard.requestAutoEnter(true)
    guard.setRemainingMs(1000.0)
    player.play()
    assertTrue(player.playWhenReady)
    assertTrue(view.autoEnterPiP)

    // 1001 ms is one past the 1000 ms deadline.
    advance(1001)
    assertFalse(player.playWhenReady)
    assertFalse(view.autoEnterPiP)
    // Once access has expired, a new play() is undone at once.
    player.play()
    assertFalse(player.playWhenReady)
  }

  @Test
  fun minusOneNeverExpiresWhileZeroNegativeNaNAndNullExpireAtOnce() {
    guard.setRemainingMs(-1.0)
    player.play()
    // Thirty days of looper time pass without expiry when the grant is -1.
    advance(Duration.ofDays(30).toMillis())
    assertTrue(player.playWhenReady)

    // Before each value, the test grants 60 s and starts playing, so any pause can only come from
    // setting the expired value.
    for (expired in listOf(0.0, -5.0, Double.NaN, null)) {
      guard.setRemainingMs(60_000.0)
      player.play()
      guard.setRemainingMs(expired)
      assertFalse("$expired", player.playWhenReady)
    }
  }

  @Test
  fun autoEnterNeedsARequestAllowedAccessAndDeviceSupport() {
    guard.setRemainingMs(-1.0)
    guard.requestAutoEnter(true)
    assertFalse(view.autoEnterPiP)
    supportPiP()
    guard.requestAutoEnter(true)
    assertTrue(view.autoEnterPiP)
    guard.dismiss()
    assertFalse(view.autoEnterPiP)
  }

  @Test
  fun dismissPausesUntilANewPlaybackIntentWhileResumed() {
    guard.setRemainingMs(-1.0)
    guard.requestPlayback(1.0)
    assertFalse("the first intent is only a baseline", player.playWhenReady)

    player.play()
    guard.dismiss()
    assertFalse(player.playWhenReady)
    player.play()
    assertFalse(player.playWhenReady)

    // While the activity is paused, a newer intent (2.0) does not lift the dismissal. Only the one
    // after resume (3.0) does.
    controller.pause()
    guard.requestPlayback(2.0)
    assertFalse(player.playWhenReady)
    controller.resume()
    guard.requestPlayback(3.0)
    assertTrue(player.playWhenReady)
  }

  @Test
  fun newSourceClearsADismissalOnlyWhileResumed() {
    guard.setRemainingMs(-1.0)
    guard.dismiss()
    controller.pause()
    // setMediaItem replaces the playlist, which reports a source change to the guard. Here that
    // happens while paused, so the dismissal stays.
    player.setMediaItem(MediaItem.fromUri("file:///first.mp2"))
    assertFalse(guard.canEnterPiP())

    controller.resume()
    player.setMediaItem(MediaItem.fromUri("file:///second.mp2"))
    assertTrue(guard.canEnterPiP())
  }

  @Test
  fun playbackPausedByLeavingResumesOnReturnUnlessAccessExpired() {
    guard.setRemainingMs(5000.0)
    player.play()
    // The pause happens while the player is playing, so the view pauses it and marks it as
    // auto-paused.
    controller.pause()
    assertFalse(player.playWhenReady)
    assertTrue(view.wasAutoPaused)
    controller.resume()
    assertTrue(player.playWhenReady)

    controller.pause()
    // Expiry while the activity is away clears wasAutoPaused, so the later resume does not restart
    // playback.
    advance(5001)
    assertFalse(view.wasAutoPaused)
    controller.resume()
    assertFalse(player.playWhenReady)
  }

  @Test
  fun nothingChangesOnceTheActivityIsGone() {
    guard.setRemainingMs(1000.0)
    // Destroying the activity unregisters the callbacks and releases the guard. After that, the
    // deadline, a zero grant and a dismissal all leave playback running.
    controller.pause().stop().destroy()
    player.play()
    advance(2000)
    guard.setRemainingMs(0.0)
    guard.dismiss()
    assertTrue(player.playWhenReady)
  }
}
