/*
 * On a received broadcast it loads saved settings, starts BackgroundService in the way the Android
 * version requires, and, if the settings allow, opens Welcomepage as a fresh task.
 */
package com.galletor.webviewtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TEOS Connect LOGGING", "Boot completed");
        // Must run before the ShowWelcomepage check below, which reads the loaded values.
        GlobalVars.ReadGlobalVarsFromSharedPreferences(context);

        // start service on boot
        Intent myService = new Intent(context,BackgroundService.class);
        // From Android O on, a service started from the background must go through
        // startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(myService);
        }
        else {
            context.startService(myService);
        }

        // start the welcomepage on boot
        if (GlobalVars.Receiver.ShowWelcomepage) {
            Intent welcomepageIntent = new Intent(context, Welcomepage.class);
            // A receiver context is not an activity, so NEW_TASK is needed; CLEAR_TASK drops any
            // existing task first.
            welcomepageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(welcomepageIntent);
        }
    }
}
