package expo.modules.video.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import expo.modules.video.records.AudioTrack

/**
 * Owns the ExoPlayer that plays a source, with the MPEG audio renderer added when its synthesis
 * data checks out.
 */
@OptIn(markerClass = [UnstableApi::class])
class VideoPlayer(context: Context) {
  val player: ExoPlayer = ExoPlayer.Builder(context, TivoraRenderersFactory(context)).build()

  /**
   * The current audio tracks, each with whether the player can play it.
   */
  val audioTracks: List<AudioTrack>
    get() = player.currentTracks.groups
      .filter { it.type == C.TRACK_TYPE_AUDIO }
      .flatMap { group ->
        (0 until group.length).mapNotNull { index ->
          val format = group.getTrackFormat(index)
          // A progressive source's formats carry no id, so the track's place in the player names it.
          val identified = format.takeIf { it.id != null }
            ?: format.buildUpon().setId("${group.mediaTrackGroup.id}:$index").build()
          AudioTrack.fromFormat(identified, group.isTrackSupported(index))
        }
      }
}
