/*
 * Builds the player's default renderers and, when a bundled data asset passes its checks, adds the
 * MPEG Layer II renderer ahead of the default audio renderers. The constructor reads the asset,
 * verifies its exact length and SHA-256 digest, and registers a JLayer resource hook that serves
 * those bytes. A static flag records success so later factories skip the work. If the asset is
 * missing or differs, the factory leaves the renderer list as the default.
 */
package expo.modules.video.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javazoom.jl.decoder.JavaLayerUtils;

@OptIn(markerClass = UnstableApi.class)
public final class TivoraRenderersFactory extends DefaultRenderersFactory {
    /**
     * The asset must be exactly SYNTHESIS_BYTES long and hash to SYNTHESIS_SHA256, written in
     * lowercase hex, before the hook is installed.
     */
    private static final String SYNTHESIS_ASSET = "tivora-audio/synthesis-data.bin";
    private static final int SYNTHESIS_BYTES = 2075;
    private static final String SYNTHESIS_SHA256 =
            "56d31aee06af29f61de68cd9f2a971d22732fbca92bf870e04a5566029d02fd8";
    /**
     * Process-wide and guarded by the synchronized installer. It is set only after a successful
     * check, so a failed attempt is tried again by the next factory.
     */
    private static boolean resourceHookInstalled;
    private final boolean mpegAudioAvailable;

    public TivoraRenderersFactory(Context context) {
        super(context);
        mpegAudioAvailable = installJLayerResources(context);
    }

    private static synchronized boolean installJLayerResources(Context context) {
        if (resourceHookInstalled) return true;
        byte[] synthesisData = new byte[SYNTHESIS_BYTES];
        Context appContext = context.getApplicationContext();
        // Uses the application context when there is one, falling back to the given context.
        Context resolverContext = appContext == null ? context : appContext;
        try (InputStream input = resolverContext.getAssets().open(SYNTHESIS_ASSET)) {
            int offset = 0;
            // Loops because read may return fewer bytes than asked for; a read of zero or less
            // before the full length means the asset is short.
            while (offset < SYNTHESIS_BYTES) {
                int read = input.read(synthesisData, offset, SYNTHESIS_BYTES - offset);
                if (read <= 0) throw new IOException("Incomplete synthesis data.");
                offset += read;
            }
            // Any byte after the expected length means the asset is too large.
            if (input.read() != -1) throw new IOException("Oversized synthesis data.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(synthesisData);
            // Builds lowercase hex to compare with the stored digest; each byte gives two digits,
            // high nibble first.
            StringBuilder actual = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                actual.append(Character.forDigit((value >>> 4) & 0x0f, 16));
                actual.append(Character.forDigit(value & 0x0f, 16));
            }
            if (!SYNTHESIS_SHA256.contentEquals(actual)) throw new IOException("Synthesis data differs.");
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
        // The hook answers only a request named "sfd.ser", returning a new stream over the
        // verified bytes each time, and null for any other name.
        JavaLayerUtils.setHook(name -> "sfd.ser".equals(name) ? new ByteArrayInputStream(synthesisData) : null);
        resourceHookInstalled = true;
        return true;
    }

    @Override
    protected void buildAudioRenderers(
            Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            AudioSink audioSink,
            Handler eventHandler,
            AudioRendererEventListener eventListener,
            ArrayList<Renderer> out) {
        // The MPEG renderer is inserted ahead of the default audio renderers.
        int insertIndex = out.size();
        // insertIndex is the list size before the default audio renderers are added, so inserting
        // there puts the MPEG renderer first among the audio renderers.
        super.buildAudioRenderers(
                context,
                extensionRendererMode,
                mediaCodecSelector,
                enableDecoderFallback,
                audioSink,
                eventHandler,
                eventListener,
                out);
        // When installation failed, no MPEG renderer is added and the defaults stay as built.
        if (mpegAudioAvailable) {
            out.add(insertIndex, new TivoraMpegAudioRenderer(eventHandler, eventListener, audioSink));
        }
    }
}
