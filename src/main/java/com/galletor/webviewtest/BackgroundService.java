/*
 * Runs in the foreground from boot: serves the remote-control API, keeps the receiver PIN and
 * listens for casts. A cast's video connection opens the PIN screen and sends the PIN as its first
 * line; a right PIN hands the connection to MainActivity, and an audio connection from the same
 * address joins that cast. The PIN screen registers itself here, so the service can close it or
 * show a message on it.
 */
package com.galletor.webviewtest;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Locale;

public class BackgroundService extends Service {
    static final int REMOTE_CONTROL_API_PORT = 9020;
    static final int CAST_VIDEO_PORT = 9010;
    static final int CAST_AUDIO_PORT = 9011;
    private static final String CHANNEL_ID = "TeosConnect";
    private static final String TAG = "TEOSLOGGING";

    private static WeakReference<CodeVerification> codeActivityRef = null;

    private RemoteControlAPIServer remoteControlAPIServer;
    private ServerSocket castVideoServerSocket;
    private ServerSocket castAudioServerSocket;

    public static void setCodeActivityRef(CodeVerification ref) {
        codeActivityRef = new WeakReference<>(ref);
    }

    static CodeVerification getCodeActivity() {
        return codeActivityRef == null ? null : codeActivityRef.get();
    }

    /**
     * Makes a new random four-digit PIN and saves it where GlobalVars reads it.
     */
    public static void generateAndStorePIN(Context context) {
        GlobalVars.Receiver.PIN = String.format(Locale.ROOT, "%04d", new SecureRandom().nextInt(10000));
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("prefPIN", GlobalVars.Receiver.PIN);
        editor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalVars.ReadGlobalVarsFromSharedPreferences(this);
        // No PIN must never pair: the API trades the PIN for a token before any PIN screen shows.
        if (GlobalVars.Receiver.PIN.isEmpty())
            generateAndStorePIN(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "TEOS Connect", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("TEOS Connect")
                .setContentText("Waiting for connections")
                .build());

        try {
            remoteControlAPIServer = new RemoteControlAPIServer(REMOTE_CONTROL_API_PORT, this);
            remoteControlAPIServer.start();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the remote control API: " + e.getMessage());
        }

        castVideoServerSocket = listenForCasts(CAST_VIDEO_PORT, false);
        castAudioServerSocket = listenForCasts(CAST_AUDIO_PORT, true);
    }

    /**
     * Accepts connections on the port, each handled on its own thread.
     */
    private ServerSocket listenForCasts(final int port, final boolean audio) {
        try {
            final ServerSocket serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            final Socket socket = serverSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (audio)
                                        joinCast(socket);
                                    else
                                        verifyCast(socket);
                                }
                            }).start();
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "Stopped listening for casts on port " + port);
                    }
                }
            }).start();
            return serverSocket;
        } catch (IOException e) {
            Log.e(TAG, "Could not listen for casts on port " + port + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Shows the PIN screen and checks the PIN that the sender sends as its first line.
     */
    private void verifyCast(Socket socket) {
        CodeVerification previousCodeActivity = getCodeActivity();
        Intent intent = new Intent(this, CodeVerification.class);
        intent.putExtra("caller", "BackgroundService");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        try {
            String pin = readLine(socket.getInputStream());
            // Wait for the new PIN screen, so a quick sender's answer reaches it.
            CodeVerification codeActivity = getCodeActivity();
            for (int i = 0; i < 100 && codeActivity == previousCodeActivity; i++) {
                Thread.sleep(100);
                codeActivity = getCodeActivity();
            }
            if (GlobalVars.Receiver.PIN.equals(pin)) {
                // The PIN screen has refused a cast beyond maxCasts itself.
                if (LicenseCheck.licenseIsValid() && MainActivity.getNrOfCasts() < MainActivity.maxCasts) {
                    generateAndStorePIN(this);
                    MainActivity.StartCast(this, socket);
                    if (codeActivity != null)
                        codeActivity.finish();
                    return;
                }
            } else if (codeActivity != null) {
                codeActivity.showToastOnGuiThread("Invalid PIN entered.");
            }
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "Cast connection failed: " + e.getMessage());
        }
        closeQuietly(socket);
    }

    /**
     * Joins an audio connection to its cast, which may still be starting.
     */
    private void joinCast(Socket socket) {
        try {
            for (int i = 0; i < 100; i++) {
                if (MainActivity.JoinAudio(socket))
                    return;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "Cast audio connection failed: " + e.getMessage());
        }
        closeQuietly(socket);
    }

    /**
     * Reads one line byte by byte, so nothing of the stream that follows is taken.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.append((char) c);
        return line.toString().trim();
    }

    static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (remoteControlAPIServer != null)
            remoteControlAPIServer.stop();
        for (ServerSocket serverSocket : new ServerSocket[] {castVideoServerSocket, castAudioServerSocket}) {
            try {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
