/*
 * Runs in the foreground from boot: serves the remote-control API and keeps the receiver PIN. The
 * PIN screen registers itself here, so the service can close it or show a message on it.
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
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Locale;

public class BackgroundService extends Service {
    static final int REMOTE_CONTROL_API_PORT = 9020;
    private static final String CHANNEL_ID = "TeosConnect";
    private static final String TAG = "TEOSLOGGING";

    private static WeakReference<CodeVerification> codeActivityRef = null;

    private RemoteControlAPIServer remoteControlAPIServer;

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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (remoteControlAPIServer != null)
            remoteControlAPIServer.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
