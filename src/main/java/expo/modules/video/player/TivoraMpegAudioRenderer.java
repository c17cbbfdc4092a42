/*
 * Decodes MPEG-1 Layer II audio in software with the JLayer library and hands 16-bit PCM to the
 * player's audio sink. The renderer screens formats. Its MpegDecoder treats each input buffer as
 * exactly one frame: the bytes are copied into a reusable stream, JLayer's Bitstream parses the
 * header from that stream, and the Decoder turns the frame into samples that are written
 * little-endian into the output buffer. The channel count and sample rate of the first accepted
 * frame are stored, and every later frame must match them until a reset. The renderer reads those
 * stored values to build its output format.
 */
package expo.modules.video.player;

import android.os.Handler;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.SampleBuffer;

@OptIn(markerClass = UnstableApi.class)
public final class TivoraMpegAudioRenderer extends DecoderAudioRenderer<TivoraMpegAudioRenderer.MpegDecoder> {
    /**
     * Upper bound on one input buffer. It also sizes the frame stream's byte array, so decode
     * rejects any larger buffer before copying it.
     */
    private static final int MAX_INPUT_BYTES = 16 * 1024;
    /**
     * Samples per channel in one MPEG-1 Layer II frame; decode requires exactly this many per
     * channel.
     */
    private static final int SAMPLES_PER_FRAME = 1152;

    public TivoraMpegAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() {
        return "TivoraMpegLayer2AudioRenderer";
    }

    /**
     * Checks run in order: type, then DRM, then channel count and rate, then input size, and
     * finally whether the sink accepts the PCM that would result. A missing channel count or rate
     * falls back to stereo or 48000 for that last check, so a format with neither set is handled
     * only if the sink takes 2-channel 48 kHz 16-bit PCM.
     */
    @Override
    protected int supportsFormatInternal(Format format) {
        if (!MimeTypes.AUDIO_MPEG_L2.equals(format.sampleMimeType)) return C.FORMAT_UNSUPPORTED_TYPE;
        if (format.cryptoType != C.CRYPTO_TYPE_NONE || format.drmInitData != null) return C.FORMAT_UNSUPPORTED_DRM;
        if (format.channelCount != Format.NO_VALUE && (format.channelCount < 1 || format.channelCount > 2)) return C.FORMAT_UNSUPPORTED_SUBTYPE;
        if (format.sampleRate != Format.NO_VALUE && !isMpegSampleRate(format.sampleRate)) return C.FORMAT_UNSUPPORTED_SUBTYPE;
        if (format.maxInputSize > MAX_INPUT_BYTES) return C.FORMAT_UNSUPPORTED_SUBTYPE;

        int channelCount = format.channelCount == Format.NO_VALUE ? 2 : format.channelCount;
        int sampleRate = format.sampleRate == Format.NO_VALUE ? 48000 : format.sampleRate;
        Format outputFormat = Util.getPcmFormat(C.ENCODING_PCM_16BIT, channelCount, sampleRate);
        return sinkSupportsFormat(outputFormat) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_SUBTYPE;
    }

    /**
     * Encryption is rejected again here because the decoder has no decryption path; a non-null
     * crypto config alone is enough to fail.
     */
    @Override
    protected MpegDecoder createDecoder(Format format, CryptoConfig cryptoConfig) throws MpegDecodeException {
        if (cryptoConfig != null || format.cryptoType != C.CRYPTO_TYPE_NONE || format.drmInitData != null) {
            throw new MpegDecodeException("Encrypted MPEG Layer II audio is unsupported.");
        }
        return new MpegDecoder(format);
    }

    /**
     * Reads the volatile fields the decoder sets while decoding; before any frame is accepted they
     * hold the values from the Format, which may be NO_VALUE.
     */
    @Override
    protected Format getOutputFormat(MpegDecoder decoder) {
        return Util.getPcmFormat(C.ENCODING_PCM_16BIT, decoder.outputChannels, decoder.outputSampleRate);
    }

    /**
     * These are the MPEG-1 sampling rates; decode also requires the MPEG-1 version, so other rates
     * never pass.
     */
    private static boolean isMpegSampleRate(int value) {
        return value == 32000 || value == 44100 || value == 48000;
    }

    static final class MpegDecoder
            extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, MpegDecodeException> {
        /**
         * Reused for every frame and read by the single Bitstream, so setFrame must run before
         * readFrame.
         */
        private final FrameInputStream frameInput = new FrameInputStream();
        private final int expectedChannels;
        private final int expectedSampleRate;
        private Bitstream bitstream;
        private Decoder decoder;
        /**
         * Set after the first accepted frame; from then on a frame whose channels or rate differ
         * is an error instead of a format change.
         */
        private boolean outputFormatKnown;
        /**
         * Volatile because getOutputFormat reads them outside the decoding thread.
         */
        volatile int outputChannels;
        volatile int outputSampleRate;

        MpegDecoder(Format format) {
            // Eight input and eight output buffers; each input buffer then starts at the largest
            // accepted frame size.
            super(new DecoderInputBuffer[8], new SimpleDecoderOutputBuffer[8]);
            decoder = new Decoder();
            expectedChannels = format.channelCount;
            expectedSampleRate = format.sampleRate;
            outputChannels = expectedChannels;
            outputSampleRate = expectedSampleRate;
            setInitialInputBufferSize(MAX_INPUT_BYTES);
        }

        @Override
        public String getName() {
            return "TivoraJLayerMpegLayer2";
        }

        @Override
        protected DecoderInputBuffer createInputBuffer() {
            return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        }

        @Override
        protected SimpleDecoderOutputBuffer createOutputBuffer() {
            return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
        }

        @Override
        protected MpegDecodeException createUnexpectedDecodeException(Throwable throwable) {
            return new MpegDecodeException("MPEG Layer II audio decoding failed.");
        }

        /**
         * Returns null on success and an exception object on failure, as SimpleDecoder expects,
         * instead of throwing.
         */
        @Override
        protected MpegDecodeException decode(
                DecoderInputBuffer input,
                SimpleDecoderOutputBuffer output,
                boolean reset) {
            if (input.isEncrypted()) return new MpegDecodeException("Encrypted MPEG Layer II audio is unsupported.");
            ByteBuffer inputBuffer = input.data;
            // A frame header needs at least four bytes; the upper bound keeps setFrame inside its
            // fixed array.
            if (inputBuffer == null || inputBuffer.remaining() < 4 || inputBuffer.remaining() > MAX_INPUT_BYTES) {
                return new MpegDecodeException("MPEG Layer II audio frame has an invalid size.");
            }

            try {
                // Reset runs before the frame is loaded, so the first frame after a flush gets a
                // new Bitstream and Decoder and no remembered format.
                if (reset) resetDecoder();
                int frameSize = inputBuffer.remaining();
                frameInput.setFrame(inputBuffer);
                // Created lazily and kept across frames; each readFrame pulls bytes from
                // frameInput.
                if (bitstream == null) bitstream = new Bitstream(frameInput);
                Header header = bitstream.readFrame();
                // The buffer must hold exactly one whole MPEG-1 Layer II frame: the header's
                // computed size plus the four header bytes must equal the buffer length. A
                // truncated buffer or two frames in one buffer therefore fail here.
                if (header == null || header.layer() != 2 || header.version() != Header.MPEG1
                        || header.calculate_framesize() + 4 != frameSize) {
                    return new MpegDecodeException("MPEG Layer II audio frame is incomplete or unsupported.");
                }
                // Every mode other than single channel decodes to two channels.
                int channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
                int sampleRate = header.frequency();
                // The frame must agree with the track format wherever that format gave values, and
                // with the first accepted frame once one is known.
                if (!TivoraMpegAudioRenderer.isMpegSampleRate(sampleRate)
                        || expectedChannels != Format.NO_VALUE && channels != expectedChannels
                        || expectedSampleRate != Format.NO_VALUE && sampleRate != expectedSampleRate
                        || outputFormatKnown && (channels != outputChannels || sampleRate != outputSampleRate)) {
                    return new MpegDecodeException("MPEG Layer II audio format changed unexpectedly.");
                }
                Obuffer decoded = decoder.decodeFrame(header, bitstream);
                if (!(decoded instanceof SampleBuffer sampleBuffer)) {
                    return new MpegDecodeException("MPEG Layer II audio produced an unsupported sample buffer.");
                }
                int decodedLength = sampleBuffer.getBufferLength();
                // A full frame yields 1152 samples per channel, interleaved; for stereo that is
                // 2304 shorts, which become 4608 bytes below.
                if (decodedLength != channels * SAMPLES_PER_FRAME
                        || sampleBuffer.getChannelCount() != channels
                        || sampleBuffer.getSampleFrequency() != sampleRate) {
                    return new MpegDecodeException("MPEG Layer II audio produced an incomplete PCM frame.");
                }
                // These are set only after every check passes, so a rejected frame leaves the
                // known format unchanged.
                outputChannels = channels;
                outputSampleRate = sampleRate;
                outputFormatKnown = true;
                // Allocates two bytes per sample and stamps the output with the input's timestamp.
                ByteBuffer outputBuffer = output.init(input.timeUs, decodedLength * Short.BYTES)
                        .order(ByteOrder.LITTLE_ENDIAN);
                short[] samples = sampleBuffer.getBuffer();
                for (int index = 0; index < decodedLength; index += 1) {
                    outputBuffer.putShort(samples[index]);
                }
                // Flip makes the written samples readable from the start by the sink.
                outputBuffer.flip();
                return null;
            } catch (BitstreamException | DecoderException | RuntimeException e) {
                return new MpegDecodeException("MPEG Layer II audio frame could not be decoded.");
            } finally {
                // Runs on every path, including the early returns, so the next frame's header read
                // starts fresh.
                if (bitstream != null) bitstream.closeFrame();
            }
        }

        /**
         * Drops the Bitstream and Decoder and forgets the learned format; the expected values from
         * the Format stay.
         */
        private void resetDecoder() {
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (BitstreamException ignored) {
                    // Close failures are ignored; the decoder is recreated below.
                }
            }
            bitstream = null;
            decoder = new Decoder();
            outputFormatKnown = false;
            frameInput.clearFrame();
        }

        /**
         * The base release runs first, then the JLayer state is dropped.
         */
        @Override
        public void release() {
            super.release();
            resetDecoder();
        }
    }

    static final class MpegDecodeException extends androidx.media3.decoder.DecoderException {
        MpegDecodeException(String message) {
            super(message);
        }
    }

    /**
     * An InputStream over one copied frame. The byte array is allocated once at the maximum frame
     * size and reused for every frame.
     */
    private static final class FrameInputStream extends InputStream {
        private final byte[] bytes = new byte[MAX_INPUT_BYTES];
        private int length;
        private int position;

        /**
         * Copies the buffer's remaining bytes and advances the buffer's position past them.
         */
        void setFrame(ByteBuffer buffer) {
            length = buffer.remaining();
            position = 0;
            buffer.get(bytes, 0, length);
        }

        /**
         * Leaves the array contents in place but makes the stream report end of data.
         */
        void clearFrame() {
            length = 0;
            position = 0;
        }

        @Override
        public int read() {
            if (position >= length) return -1;
            return bytes[position++] & 0xff;
        }

        /**
         * Follows the InputStream contract: a zero-length request returns 0 even at the end.
         * Otherwise it returns -1 at the end, or copies up to what remains.
         */
        @Override
        public int read(byte[] destination, int offset, int requestedLength) {
            if (requestedLength == 0) return 0;
            if (position >= length) return -1;
            int copied = Math.min(requestedLength, length - position);
            System.arraycopy(bytes, position, destination, offset, copied);
            position += copied;
            return copied;
        }

        @Override
        public int available() {
            return length - position;
        }
    }
}
