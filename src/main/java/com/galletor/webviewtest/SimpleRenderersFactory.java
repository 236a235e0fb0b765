package com.galletor.webviewtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Renderers factory that builds the core renderers with the given {@link MediaCodecSelector}
 * and optionally loads the extension renderers when they are present.
 */
class SimpleRenderersFactory implements RenderersFactory {

    /**
     * Modes for using extension renderers.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ExtensionRendererMode {
    }

    /**
     * Do not allow use of extension renderers.
     */
    static final int EXTENSION_RENDERER_MODE_OFF = 0;

    /**
     * Allow use of extension renderers. Extension renderers are indexed after the core renderers of
     * the playback that uses them. This implies that extension renderers will not be used if a core
     * renderer is capable of playing the media in question.
     */
    static final int EXTENSION_RENDERER_MODE_ON = 1;

    /**
     * Allow use of extension renderers. Extension renderers are indexed before the core renderers of
     * the playback that uses them. This implies that extension renderers will be used if they
     * advertise support for playing the media in question (even if a core renderer is also capable
     * of playing it).
     */
    static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /**
     * The {@link Renderer} that was attempted to instantiate caused an error on instantiation.
     */
    public static class RendererInstantiationException extends RuntimeException {

        /**
         * Creates a new instance with the renderer name and cause as strings.
         *
         * @param rendererName The renderer who thrown the exception.
         * @param cause        The cause for throwing this exception.
         */
        RendererInstantiationException(String rendererName, Throwable cause) {
            super("Unable to instantiate renderer " + rendererName, cause);
        }

    }

    private static final String TAG = "DefaultRenderersFactory";

    /**
     * The maximum number of frames that can be dropped between invocations of
     * {@link VideoRendererEventListener#onDroppedFrames(int, long)}.
     */
    private static final int MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

    /**
     * Whether renderers are permitted to play clear regions of encrypted media prior to having
     * obtained the keys necessary to decrypt encrypted regions of the media.
     */
    private static final boolean PLAY_CLEAR_SAMPLES_WITHOUT_KEYS = true;

    private static final boolean DO_NOT_PLAY_CLEAR_SAMPLES_WITHOUT_KEYS = false;

    private static final boolean INIT_ARGS = true;

    private final Context context;
    private final @ExtensionRendererMode
    int extensionRendererMode;
    private final MediaCodecSelector mediaCodecSelector;
    private final DrmSessionManager drmSessionManager;
    private final long allowedVideoJoiningTimeMs;

    /**
     * @param context A {@link Context}.
     */
    SimpleRenderersFactory(Context context, DrmSessionManager drmSessionManager,
                           @ExtensionRendererMode int extensionRendererMode, long allowedVideoJoiningTimeMs, MediaCodecSelector mediaCodecSelector) {
        this.context = context;
        this.drmSessionManager = drmSessionManager;
        this.extensionRendererMode = extensionRendererMode;
        this.allowedVideoJoiningTimeMs = allowedVideoJoiningTimeMs;
        this.mediaCodecSelector = mediaCodecSelector;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener, AudioRendererEventListener audioRendererEventListener, TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
        ArrayList<Renderer> renderersList = new ArrayList<>();
        buildVideoRenderers(context, drmSessionManager, allowedVideoJoiningTimeMs, eventHandler, videoRendererEventListener, extensionRendererMode, renderersList);
        buildAudioRenderers(context, drmSessionManager, buildAudioProcessors(), eventHandler, audioRendererEventListener, extensionRendererMode, renderersList);
        buildTextRenderers(textRendererOutput, eventHandler.getLooper(), renderersList);
        buildMetadataRenderers(metadataRendererOutput, eventHandler.getLooper(), renderersList);
        buildMiscellaneousRenderers();
        return renderersList.toArray(new Renderer[renderersList.size()]);
    }


    /**
     * Builds video renderers for use by the player.
     *
     * @param context                   The {@link Context} associated with the player.
     * @param drmSessionManager         An optional {@link DrmSessionManager}. May be null if the player
     *                                  will not be used for DRM protected playbacks.
     * @param allowedVideoJoiningTimeMs The maximum duration for which video renderers can attempt to
     *                                  seamlessly join an ongoing playback.
     * @param eventHandler              A handler to use when invoking event listeners.
     * @param eventListener             An event listener.
     * @param extensionRendererMode     The extension renderer mode.
     * @param out                       An array to which the built renderers should be appended.
     */
    private void buildVideoRenderers(Context context, DrmSessionManager drmSessionManager, long allowedVideoJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener, @ExtensionRendererMode int extensionRendererMode, List<Renderer> out) {
        out.add(new MediaCodecVideoRenderer(context, mediaCodecSelector, allowedVideoJoiningTimeMs, false, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));

        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            return;
        }
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            extensionRendererIndex--;
        }

        try {
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.vp9.LibvpxVideoRenderer");
            Constructor<?> constructor = clazz.getConstructor(boolean.class, long.class, Handler.class, VideoRendererEventListener.class, int.class);
            Renderer renderer = (Renderer) constructor.newInstance(true, allowedVideoJoiningTimeMs, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
            out.add(extensionRendererIndex++, renderer);
            Log.i(TAG, "Loaded LibvpxVideoRenderer.");
        } catch (ClassNotFoundException e) {
            // Expected if the app was built without the extension.
        } catch (Exception e) {
            // The extension is present, but instantiation failed.
            throw new RendererInstantiationException("LibvpxVideoRenderer", e);
        }
    }

    /**
     * Builds audio renderers for use by the player.
     *
     * @param context               The {@link Context} associated with the player.
     * @param drmSessionManager     An optional {@link DrmSessionManager}. May be null if the player will
     *                              not be used for DRM protected playbacks.
     * @param audioProcessors       An array of {@link AudioProcessor}s that will process PCM audio before output.
     * @param eventHandler          A handler to use when invoking event listeners and outputs.
     * @param eventListener         An event listener.
     * @param extensionRendererMode The extension renderer mode.
     * @param out                   An array to which the built renderers should be appended.
     */
    private void buildAudioRenderers(Context context, DrmSessionManager drmSessionManager, AudioProcessor[] audioProcessors, Handler eventHandler, AudioRendererEventListener eventListener, @ExtensionRendererMode int extensionRendererMode, List<Renderer> out) {
        out.add(new MediaCodecAudioRenderer(context, mediaCodecSelector, eventHandler, eventListener, AudioCapabilities.getCapabilities(context), audioProcessors));


        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            return;
        }
        int extensionRendererIndex = out.size();
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
            extensionRendererIndex--;
        }

        try {
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.opus.LibopusAudioRenderer");
            Constructor<?> constructor = clazz.getConstructor(Handler.class, AudioRendererEventListener.class, AudioProcessor[].class);
            Renderer renderer = (Renderer) constructor.newInstance(eventHandler, eventListener, audioProcessors);
            out.add(extensionRendererIndex++, renderer);
            Log.i(TAG, "Loaded LibopusAudioRenderer.");
        } catch (ClassNotFoundException e) {
            // Expected if the app was built without the extension.
        } catch (Exception e) {
            // The extension is present, but instantiation failed.
            throw new RendererInstantiationException("LibopusAudioRenderer", e);
        }

        try {
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.flac.LibflacAudioRenderer");
            Constructor<?> constructor = clazz.getConstructor(Handler.class, AudioRendererEventListener.class, AudioProcessor[].class);
            Renderer renderer = (Renderer) constructor.newInstance(eventHandler, eventListener, audioProcessors);
            out.add(extensionRendererIndex++, renderer);
            Log.i(TAG, "Loaded LibflacAudioRenderer.");
        } catch (ClassNotFoundException e) {
            // Expected if the app was built without the extension.
        } catch (Exception e) {
            // The extension is present, but instantiation failed.
            throw new RendererInstantiationException("LibflacAudioRenderer", e);
        }

        try {
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioRenderer");
            Constructor<?> constructor = clazz.getConstructor(Handler.class, AudioRendererEventListener.class, AudioProcessor[].class);
            Renderer renderer = (Renderer) constructor.newInstance(eventHandler, eventListener, audioProcessors);
            out.add(extensionRendererIndex, renderer);
            Log.i(TAG, "Loaded FfmpegAudioRenderer.");
        } catch (ClassNotFoundException e) {
            // Expected if the app was built without the extension.
        } catch (Exception e) {
            // The extension is present, but instantiation failed.
            throw new RendererInstantiationException("FfmpegAudioRenderer", e);
        }
    }

    /**
     * Builds a text renderer for use by the player.
     *
     * @param output       An output for the renderer.
     * @param outputLooper The looper associated with the thread on which the output should be invoked.
     * @param out          An array to which the built renderers should be appended.
     */
    private void buildTextRenderers(TextOutput output, Looper outputLooper, List<Renderer> out) {
        out.add(new TextRenderer(output, outputLooper));
    }

    /**
     * Builds a metadata renderer for use by the player.
     *
     * @param output       An output for the renderer.
     * @param outputLooper The looper associated with the thread on which the output should be invoked.
     * @param out          An array to which the built renderers should be appended.
     */
    private void buildMetadataRenderers(MetadataOutput output, Looper outputLooper, List<Renderer> out) {
        out.add(new MetadataRenderer(output, outputLooper));
    }

    /**
     * Builds any miscellaneous renderers used by the player.
     */
    private void buildMiscellaneousRenderers() {
        // Do nothing.
    }

    /**
     * Builds an array of {@link AudioProcessor}s that will process PCM audio before output.
     */
    private AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }
}
