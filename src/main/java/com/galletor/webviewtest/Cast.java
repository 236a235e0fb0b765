/*
 * Holds the state of one cast session: its video, audio, mouse and feedback sockets and streams,
 * its players and views, the last-activity timestamps and the audio-rate flags. SetSocket and
 * SetAudioSocket attach the incoming connections. ReInit resets the object so it can be reused for
 * the next cast, and it assumes relativeLayout and videoPlayer were assigned.
 */
package com.galletor.webviewtest;

import android.support.annotation.NonNull;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

public class Cast {
    int castWidth;
    int castHeight;

    Socket socket = null;
    Socket audioSocket = null;
    InputStream videoInputStream = null;
    InputStream audioInputStream = null;
    /**
     * Timestamps use -1 to mean nothing has been received yet.
     */
    long lastTimeDataReceived = -1;
    long lastTimeTouchActionReceived = -1;
    long lastTimeWarpPingReceived = -1;
    SimpleExoPlayer videoPlayer = null;
    SimpleExoPlayer audioPlayer = null;
    SurfaceView surfaceView = null;
    boolean usesSoftwareRenderer = false;
    boolean closingCast = false;
    boolean audioSpedUp = false;
    boolean audioSlowedDown = false;

    Socket mouseSocket = null;
    Socket inputFeedbackSocket = null;
    ImageView mousePointer = null;
    ImageView rightMenuLoader = null;
    ImageView mouseToucher = null;
    OutputStream inputFeedbackStream = null;
    InputStreamForwarder inputStreamForwarder = null;

    // Last touch action and position; -1 means none.
    int lastTouchActionType = -1;
    int lastTouchPositionX = -1;
    int lastTouchPositionY = -1;

    RelativeLayout relativeLayout = null;

    // Whether the video view has already been resized for this cast.
    boolean resizedVideoView = false;

    Cast() { }
    void ReInit() {
        if (surfaceView != null) {
            // On Bravia the surface view is detached from both the layout and the player.
            // Elsewhere it stays attached and the layout is shrunk to 1x1 pixels instead.
            if (ApplicationExt.runningOnBravia) {
                relativeLayout.removeView(surfaceView);
                videoPlayer.clearVideoSurfaceView(surfaceView);
                surfaceView = null;
            }
            else {
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(1, 1);
                relativeLayout.setLayoutParams(layoutParam);
            }
        }
        socket = null;
        audioSocket = null;
        mouseSocket = null;
        inputFeedbackSocket = null;
        lastTimeWarpPingReceived = -1;
        lastTimeDataReceived = -1;
        inputStreamForwarder = null;
        closingCast = false;

        // The layout is hidden on both paths, so the next cast starts invisible.
        relativeLayout.setVisibility(View.INVISIBLE);

        resizedVideoView = false;
        audioSpedUp = false;
        audioSlowedDown = false;

        // Release the video player on a separate thread after a 500ms delay.
        final SimpleExoPlayer player = videoPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                player.release();
            }
        }).start();
    }
    void SetSocket(Socket newSocket) throws IOException {
        socket = newSocket;
        try {
            // Video is read through InputStreamForwarder; videoInputStream is the stream connect()
            // returns, not the raw socket stream.
            inputStreamForwarder = new InputStreamForwarder(socket.getInputStream());
            videoInputStream = inputStreamForwarder.connect();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
    void SetAudioSocket(Socket newSocket) throws IOException {
        audioSocket = newSocket;
        // As in SetSocket, a failure here propagates to the caller.
        audioInputStream = audioSocket.getInputStream();
    }
    @NonNull
    @Override
    public String toString() {
        // No socket or remote address means the cast is not connected.
        if ((socket == null) || (socket.getInetAddress() == null))
            return "{not connected}";

        String remoteIp = socket.getInetAddress().getHostAddress();
        // Example: a 1920 by 1080 cast renders as "{<remote ip>, 1920x1080}".
        return String.format(Locale.getDefault(), "{%s, %dx%d}", remoteIp, castWidth, castHeight);
    }
}
