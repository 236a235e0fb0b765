/*
 * Listens to ExoPlayer events and turns two kinds of them into log output; all other callbacks do
 * nothing. When tracks change, it reads the shared MainActivity.trackSelector and logs when video
 * or audio tracks exist that no renderer can play. When playback fails, it logs the exception with
 * the seconds elapsed since the listener was built. For decoder initialization failures it also
 * logs a short reason built from the exception's fields. startTimeMs and the static formatter feed
 * the elapsed-time text.
 */
package com.galletor.webviewtest;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.text.NumberFormat;
import java.util.Locale;

public class AudioPlayerEventListener implements Player.EventListener {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * Shared by all instances. The US locale keeps '.' as the decimal separator whatever the
     * device locale is, and turning grouping off avoids thousands separators.
     */
    private static final NumberFormat TIME_FORMAT;
    static {
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
        TIME_FORMAT.setGroupingUsed(false);
    }
    /**
     * elapsedRealtime is monotonic and keeps counting during sleep, so wall-clock changes do not
     * skew the session time.
     */
    private final long startTimeMs = SystemClock.elapsedRealtime();

    // Implementing ExoPlayer.EventListener
    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // The mapping comes from the static selector on MainActivity, not from the callback
        // arguments; it is null until tracks have been mapped, so nothing is checked then.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = MainActivity.trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            // UNSUPPORTED_TRACKS means tracks of this type exist but none can be played. The
            // problem is only logged and playback is left alone.
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                Log.e(TAG, "error_unsupported_video");
            }
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                Log.e(TAG, "error_unsupported_audio");
            }
        }
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Do nothing.
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Do nothing.
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Do nothing.
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Always logged first, whatever the error type, with the full stack trace.
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
        String errorString = null;
        // Only renderer errors get a detailed reason; source and other error types stop after the
        // first log line.
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // A null codecInfo means no decoder was chosen at all. A non-null one means a
                // decoder was found but could not be created.
                if (decoderInitializationException.codecInfo == null) {
                    // Querying the codec list itself failed, so no MIME type is worth reporting.
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = "error_querying_decoders";
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                "error_no_secure_decoder " + decoderInitializationException.mimeType;
                    } else {
                        errorString =
                                "error_no_decoder "
                                        + decoderInitializationException.mimeType;
                    }
                } else {
                    errorString =
                            "error_instantiating_decoder "
                                    + decoderInitializationException.codecInfo.name;
                }
            }
        }
        // errorString stays null for every case except a decoder initialization failure, so no
        // second line is written then.
        if (errorString != null) {
            Log.e("", "Receiver failure: " + errorString);
        }
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onPositionDiscontinuity(int reason) {
        // Do nothing.
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onSeekProcessed() {
        // Do nothing.
    }

    // Implementing ExoPlayer.EventListener
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Do nothing.
    }

    /**
     * Returns a string containing the time in seconds elapsed since this listener was created.
     */
    private String getSessionTimeString() {
        // Example: created at 10000 ms and called at 13456 ms gives 3456, formatted as "3.46".
        return getTimeString(SystemClock.elapsedRealtime() - startTimeMs);
    }

    /**
     * Returns a time in milliseconds formatted as seconds with two fraction digits, or "?" if unset.
     *
     * @param timeMs The time to format as a string, in milliseconds.
     * @return A string containing the formatted time.
     */
    private static String getTimeString(long timeMs) {
        // C.TIME_UNSET is the library's "no value" marker and prints "?". Otherwise the value is
        // divided as a float, so 12345678 ms becomes "12345.68" with no grouping.
        return timeMs == C.TIME_UNSET ? "?" : TIME_FORMAT.format((timeMs) / 1000f);
    }

}
