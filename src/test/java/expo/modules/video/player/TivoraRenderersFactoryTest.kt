/*
 * Checks that the renderers factory puts the MPEG audio renderer first among the audio renderers
 * only when the app's assets hold the synthesis data. The default audio renderers must follow it
 * unchanged and in the same order. It also checks that the JLayer hook is set only in that case.
 */
package expo.modules.video.player

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener
import javazoom.jl.decoder.JavaLayerUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TivoraRenderersFactoryTest {
  /**
   * Renderers are built with no-op listeners on the main looper, and only the audio ones are kept,
   * in their original order.
   */
  private fun audioRenderers(factory: TivoraRenderersFactory): List<Renderer> =
    factory.createRenderers(
      Handler(Looper.getMainLooper()),
      object : VideoRendererEventListener {},
      object : AudioRendererEventListener {},
      {},
      {},
    ).filter { it.trackType == C.TRACK_TYPE_AUDIO }

  @Test
  fun putsTheMpegRendererFirstOnlyWithTheShippedSynthesisData() {
    val application = RuntimeEnvironment.getApplication()
    // The system's assets hold no synthesis data.
    val withoutData = object : ContextWrapper(application) {
      override fun getApplicationContext() = this

      override fun getAssets(): AssetManager = Resources.getSystem().assets
    }
    val defaults = audioRenderers(TivoraRenderersFactory(withoutData))
    assertTrue(defaults.none { it is TivoraMpegAudioRenderer })
    // The run without data comes first because JavaLayerUtils keeps its hook statically. Once the
    // second run sets it, it would still be set.
    assertNull(JavaLayerUtils.getHook())

    val withData = audioRenderers(TivoraRenderersFactory(application))
    assertTrue(withData.first() is TivoraMpegAudioRenderer)
    // After dropping the first renderer, the remaining classes match the defaults one for one, in
    // order.
    assertEquals(defaults.map { it.javaClass }, withData.drop(1).map { it.javaClass })
    assertNotNull(JavaLayerUtils.getHook())
  }
}
