/*
 * Tests the MPEG Layer II decoder and renderer directly, without a player. The first 288-byte
 * frame of tone.mp2 goes through a DecoderInputBuffer. A successful decode must produce one frame
 * of 16-bit mono PCM, and each refusal is checked by text in its error message. The cases are
 * input size limits, encrypted buffers, a channel count or sample rate that differs from the
 * declared format, and the support levels that supportsFormat reports.
 */
package expo.modules.video.player

import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.DefaultAudioSink
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TivoraMpegAudioRendererTest {
  /** The first frame of tone.mp2: MPEG-1 Layer II, mono, 32000 Hz, 64 kbit/s, 288 bytes. */
  private val frame = javaClass.getResource("/tone.mp2")!!.readBytes().copyOf(288)
  /**
   * The declared channel count and sample rate match the frame's own header, so decoding it is
   * accepted.
   */
  private val monoFormat = Format.Builder()
    .setSampleMimeType(MimeTypes.AUDIO_MPEG_L2).setChannelCount(1).setSampleRate(32000).build()
  private val decoders = mutableListOf<TivoraMpegAudioRenderer.MpegDecoder>()

  @After
  fun releaseDecoders() = decoders.forEach { it.release() }

  private fun decoder(format: Format) = TivoraMpegAudioRenderer.MpegDecoder(format).also { decoders += it }

  private fun decode(
    decoder: TivoraMpegAudioRenderer.MpegDecoder,
    bytes: ByteArray,
    encrypted: Boolean = false,
  ): String? {
    val input = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    input.ensureSpaceForWrite(bytes.size)
    // flip() sets the limit to the bytes written and the position to zero, so the decoder sees
    // exactly bytes.size bytes.
    input.data!!.put(bytes).flip()
    if (encrypted) input.addFlag(C.BUFFER_FLAG_ENCRYPTED)
    val output = SimpleDecoderOutputBuffer {}
    val error = decoder.decode(input, output, false)
    // One Layer II frame holds 1152 samples per channel. For mono 16-bit PCM, that is 1152 × 2 =
    // 2304 bytes, and the check runs only on success.
    if (error == null) assertEquals(1152 * 2, output.data!!.remaining())
    // The result is null on success; otherwise it is the error's message.
    return error?.message
  }

  @Test
  fun decodesOneWholeFrameAndRefusesAnyOtherBuffer() {
    val decoder = decoder(monoFormat)
    assertNull(decode(decoder, frame))

    // Both a 3-byte buffer and a 16385-byte buffer (one past 16 KiB) are refused as an invalid
    // size.
    assertTrue(decode(decoder, frame.copyOf(3))!!.contains("invalid size"))
    assertTrue(decode(decoder, ByteArray(16 * 1024 + 1))!!.contains("invalid size"))
    // Adding one byte gives 289 bytes, which is more than the single frame, and the decoder
    // reports it as incomplete.
    assertTrue(decode(decoder, frame + 0)!!.contains("incomplete"))
    // A valid frame is still refused when the buffer carries the encrypted flag.
    assertTrue(decode(decoder, frame, encrypted = true)!!.contains("Encrypted"))
  }

  @Test
  fun refusesAChannelOrSampleRateChange() {
    val stereo = monoFormat.buildUpon().setChannelCount(2).build()
    // The decoder expects stereo, but the frame header says mono, so the frame is refused as
    // changed.
    assertTrue(decode(decoder(stereo), frame)!!.contains("changed"))
    val at48k = monoFormat.buildUpon().setSampleRate(48000).build()
    assertTrue(decode(decoder(at48k), frame)!!.contains("changed"))

    // With no format given, the first frame sets it; the same frame marked stereo is refused.
    val unknown = decoder(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_MPEG_L2).build())
    // With no channel count or sample rate declared, the first frame fixes them as mono at 32000
    // Hz.
    assertNull(decode(unknown, frame))
    // In the MPEG audio header, the top two bits of byte 3 hold the channel mode. Masking with
    // 0x3f sets them to 00, which marks the frame as stereo.
    val markedStereo = frame.copyOf().also { it[3] = (it[3].toInt() and 0x3f).toByte() }
    assertNotNull(decode(unknown, markedStereo))
  }

  @Test
  fun supportsOnlyClearMpegLayer2ThatTheSinkCanPlay() {
    val context = RuntimeEnvironment.getApplication()
    // The handler and listener are null because only supportsFormat and createDecoder are called.
    val renderer = TivoraMpegAudioRenderer(null, null, DefaultAudioSink.Builder(context).build())
    // getFormatSupport takes the format-support part out of the capability flags.
    fun support(format: Format) = RendererCapabilities.getFormatSupport(renderer.supportsFormat(format))

    assertEquals(C.FORMAT_HANDLED, support(monoFormat))
    // Plain AUDIO_MPEG is another MIME type, so the result is an unsupported type rather than
    // subtype.
    assertEquals(C.FORMAT_UNSUPPORTED_TYPE, support(monoFormat.buildUpon().setSampleMimeType(MimeTypes.AUDIO_MPEG).build()))
    val drm = DrmInitData(DrmInitData.SchemeData(UUID.randomUUID(), MimeTypes.AUDIO_MPEG_L2, byteArrayOf(1)))
    assertEquals(C.FORMAT_UNSUPPORTED_DRM, support(monoFormat.buildUpon().setDrmInitData(drm).build()))
    // Three channels, a 22050 Hz sample rate and a maximum input above 16 KiB each report an
    // unsupported subtype.
    assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(monoFormat.buildUpon().setChannelCount(3).build()))
    assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(monoFormat.buildUpon().setSampleRate(22050).build()))
    assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, support(monoFormat.buildUpon().setMaxInputSize(16 * 1024 + 1).build()))
    // createDecoder throws on a DRM format even though supportsFormat has already reported it as
    // unsupported.
    assertThrows(TivoraMpegAudioRenderer.MpegDecodeException::class.java) {
      renderer.createDecoder(monoFormat.buildUpon().setDrmInitData(drm).build(), null)
    }
  }
}
