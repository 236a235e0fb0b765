/*
 * Shows up to maxCasts casts side by side. BackgroundService hands each verified video connection
 * to StartCast and each audio connection to JoinAudio. Every cast plays its H.264 stream on its
 * own SurfaceView and its AAC stream on an audio player; when a stream ends or no data came for
 * CAST_TIMEOUT_MS the cast is logged, closed and its Cast reused. The screen closes with the last
 * cast. SignalTeosManage tells TEOS Manage whether TEOS Connect is in use.
 */
package com.galletor.webviewtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    private static final String TAG = "TEOSLOGGING";
    private static final long CAST_TIMEOUT_MS = 5000;
    private static final int[] CAST_LAYOUTS = {R.id.castLayout1, R.id.castLayout2};
    private static final int[] CAST_SURFACES = {R.id.surfaceView1, R.id.surfaceView2};

    static DefaultTrackSelector trackSelector;
    static final int maxCasts = 2;
    static boolean CastStarted = false;
    static final Cast[] casts = new Cast[maxCasts];
    static {
        for (int i = 0; i < maxCasts; i++)
            casts[i] = new Cast();
    }

    private static final Queue<Socket> newSockets = new ConcurrentLinkedQueue<>();
    private static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
    // One thread, so the signals reach TEOS Manage in the order they were given.
    private static final ExecutorService signalExecutor = Executors.newSingleThreadExecutor();

    private Handler handler;
    private CastLogger castLogger;

    static int getNrOfCasts() {
        int nrOfCasts = 0;
        for (Cast cast : casts)
            if (cast.socket != null)
                nrOfCasts++;
        return nrOfCasts;
    }

    static void SignalTeosManage(final boolean show) {
        signalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket connectionSocket = new Socket("127.0.0.1", 9015);
                    PrintStream toClient = new PrintStream(connectionSocket.getOutputStream());
                    toClient.println("TeosConnectActive " + show);
                    toClient.flush();
                    connectionSocket.close();
                } catch (IOException e) {
                    Log.w(TAG, "Could not signal com.ixveza.manage: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Hands a video connection whose PIN was right to the running screen, or opens the screen.
     */
    static void StartCast(Context context, Socket socket) {
        CastStarted = true;
        newSockets.add(socket);
        final MainActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.startNewCasts();
                }
            });
        } else {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Joins an audio connection to the cast from the same address that has no audio yet.
     */
    static synchronized boolean JoinAudio(Socket audioSocket) throws IOException {
        final MainActivity activity = activityRef.get();
        for (final Cast cast : casts) {
            Socket socket = cast.socket;
            if (activity != null && socket != null && cast.audioSocket == null
                    && socket.getInetAddress().equals(audioSocket.getInetAddress())) {
                cast.SetAudioSocket(audioSocket);
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.startAudioPlayer(cast);
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handler = new Handler();
        castLogger = new CastLogger(this);
        activityRef = new WeakReference<>(this);
        startNewCasts();
        handler.postDelayed(checkTimeouts, 1000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startNewCasts() {
        Socket socket;
        while ((socket = newSockets.poll()) != null) {
            int i = 0;
            while (i < maxCasts && casts[i].socket != null)
                i++;
            if (i == maxCasts) {
                BackgroundService.closeQuietly(socket);
                continue;
            }
            Cast cast = casts[i];
            try {
                cast.SetSocket(socket);
            } catch (IOException e) {
                BackgroundService.closeQuietly(socket);
                cast.socket = null;
                continue;
            }
            cast.relativeLayout = findViewById(CAST_LAYOUTS[i]);
            cast.surfaceView = cast.relativeLayout.findViewById(CAST_SURFACES[i]);
            if (cast.surfaceView == null) {
                // On Bravia, ReInit took the last cast's view away.
                cast.surfaceView = new SurfaceView(this);
                cast.relativeLayout.addView(cast.surfaceView, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            cast.relativeLayout.setVisibility(View.VISIBLE);
            startVideoPlayer(cast);
            log(cast, CastLogEntry.CastEventType.Started);
        }
        arrangeCasts();
    }

    private void startVideoPlayer(final Cast cast) {
        cast.videoPlayer = buildPlayer(cast.usesSoftwareRenderer ? new SoftwareMediaCodecSelector() : MediaCodecSelector.DEFAULT,
                cast.videoInputStream, cast, H264AnnexBStreamExtractor.FACTORY);
        cast.videoPlayer.setVideoSurfaceView(cast.surfaceView);
        cast.videoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                cast.castWidth = format.width;
                cast.castHeight = format.height;
            }
        });
        cast.videoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED)
                    endCast(cast, CastLogEntry.CastEventType.Stopped);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "Cast " + cast + " failed", error);
                if (error.type == ExoPlaybackException.TYPE_RENDERER && !cast.usesSoftwareRenderer) {
                    // Go on from where the stream is with the software decoder.
                    cast.usesSoftwareRenderer = true;
                    cast.videoPlayer.release();
                    handler.post(restartOnSoftwareRenderer(cast));
                } else {
                    endCast(cast, CastLogEntry.CastEventType.Stopped);
                }
            }
        });
        cast.videoPlayer.prepare();
    }

    /**
     * The released player closed its end of the forwarder's pipe; the forwarder takes a new one
     * once it has noticed.
     */
    private Runnable restartOnSoftwareRenderer(final Cast cast) {
        return new Runnable() {
            @Override
            public void run() {
                if (cast.socket == null)
                    return;
                if (!cast.inputStreamForwarder.canConnect()) {
                    handler.postDelayed(this, 100);
                    return;
                }
                try {
                    cast.videoInputStream = cast.inputStreamForwarder.connect();
                    startVideoPlayer(cast);
                } catch (IOException e) {
                    endCast(cast, CastLogEntry.CastEventType.Stopped);
                }
            }
        };
    }

    private void startAudioPlayer(Cast cast) {
        if (cast.audioSocket == null)
            return;
        cast.audioPlayer = buildPlayer(MediaCodecSelector.DEFAULT, cast.audioInputStream, cast, AdtsExtractor.FACTORY);
        cast.audioPlayer.addListener(new AudioPlayerEventListener());
        cast.audioPlayer.prepare();
    }

    private SimpleExoPlayer buildPlayer(MediaCodecSelector mediaCodecSelector, InputStream stream, Cast cast, ExtractorsFactory extractorsFactory) {
        trackSelector = new DefaultTrackSelector(this);
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(this, new SimpleRenderersFactory(this, null,
                SimpleRenderersFactory.EXTENSION_RENDERER_MODE_OFF, 0, mediaCodecSelector))
                .setTrackSelector(trackSelector)
                .build();
        // Cast.ReInit releases the video player from its own thread, as the ExoPlayer it was
        // written for allowed.
        player.setThrowsWhenUsingWrongThread(false);
        player.setMediaSource(new ProgressiveMediaSource.Factory(new InputStreamDataSourceFactory(stream, cast), extractorsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.EMPTY)));
        player.setPlayWhenReady(true);
        return player;
    }

    private final Runnable checkTimeouts = new Runnable() {
        @Override
        public void run() {
            for (Cast cast : casts)
                if (cast.socket != null && cast.lastTimeDataReceived != -1
                        && SystemClock.elapsedRealtime() - cast.lastTimeDataReceived > CAST_TIMEOUT_MS)
                    endCast(cast, CastLogEntry.CastEventType.TimedOut);
            handler.postDelayed(this, 1000);
        }
    };

    private void endCast(Cast cast, CastLogEntry.CastEventType type) {
        if (cast.socket == null || cast.closingCast)
            return;
        cast.closingCast = true;
        log(cast, type);
        BackgroundService.closeQuietly(cast.socket);
        if (cast.audioSocket != null)
            BackgroundService.closeQuietly(cast.audioSocket);
        if (cast.audioPlayer != null) {
            cast.audioPlayer.release();
            cast.audioPlayer = null;
        }
        cast.ReInit();
        if (getNrOfCasts() == 0) {
            CastStarted = false;
            SignalTeosManage(false);
            finish();
        } else {
            arrangeCasts();
        }
    }

    /**
     * Gives each running cast an equal part of the screen's width.
     */
    private void arrangeCasts() {
        int nrOfCasts = getNrOfCasts();
        int width = getResources().getDisplayMetrics().widthPixels / Math.max(nrOfCasts, 1);
        int slot = 0;
        for (Cast cast : casts) {
            if (cast.socket == null)
                continue;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = width * slot++;
            cast.relativeLayout.setLayoutParams(layoutParams);
        }
    }

    private void log(Cast cast, CastLogEntry.CastEventType type) {
        try {
            castLogger.append(cast.socket.getInetAddress().getHostAddress(), type);
        } catch (IOException e) {
            Log.e(TAG, "Could not write the cast log: " + e.getMessage());
        }
    }
}
