/*
 * Prepares tone.mp2, a 0.3 s mono 32000 Hz MP2 file, in a real VideoPlayer and waits on
 * ExoPlayer's playback state. One test checks that audioTracks lists its single Layer II track as
 * supported. The other plays to the end and checks that the audio decoder reported itself as
 * TivoraJLayerMpegLayer2 and rendered output.
 */
package expo.modules.video.player

import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import expo.modules.video.records.AudioTrack
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** tone.mp2: `ffmpeg -f lavfi -i sine=frequency=440:duration=0.3 -ac 1 -ar 32000 -c:a mp2 -b:a 64k tone.mp2` */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
  private val videoPlayer = VideoPlayer(RuntimeEnvironment.getApplication())
  private val player = videoPlayer.player

  private fun prepareTone() {
    // The resource is opened as a file, so it must sit on disk rather than inside an archive.
    val tone = File(javaClass.getResource("/tone.mp2")!!.toURI())
    player.setMediaItem(MediaItem.fromUri(Uri.fromFile(tone)))
    player.prepare()
  }

  /** ExoPlayer moves on only while the main looper's clock advances and its threads get time. */
  private fun idleUntil(state: Int) {
    // Each of up to 3000 rounds gives 10 ms of looper time and 2 ms of real time, about 30 s of
    // looper time in all. If the state never comes, the loop returns without failing, and the
    // assertions that follow report the problem.
    repeat(3000) {
      if (player.playbackState == state) return
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }

  @Test
  fun listsTheAudioTracksOfThePreparedSource() {
    prepareTone()
    idleUntil(Player.STATE_READY)

    // single() fails unless the tone shows exactly one audio track.
    val track: AudioTrack = videoPlayer.audioTracks.single()
    assertEquals(MimeTypes.AUDIO_MPEG_L2, track.codecMimeType)
    assertEquals(1, track.channelCount)
    assertTrue(track.isSupported)
  }

  @Test
  fun playsMpegLayer2ThroughTheJLayerDecoder() {
    var decoderName: String? = null
    // Records the name of the audio decoder when it is initialized during playback.
    player.addAnalyticsListener(object : AnalyticsListener {
      override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        name: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
      ) {
        decoderName = name
      }
    })
    prepareTone()
    player.play()
    idleUntil(Player.STATE_ENDED)

    assertEquals(Player.STATE_ENDED, player.playbackState)
    assertEquals("TivoraJLayerMpegLayer2", decoderName)
    // At least one decoded buffer must have been rendered.
    assertTrue(player.audioDecoderCounters!!.renderedOutputBufferCount > 0)
  }
}
