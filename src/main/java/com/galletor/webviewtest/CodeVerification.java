/*
 * Shows the receiver PIN while a client connects. On creation it starts BackgroundService if it is
 * not running, loads settings, and starts an asynchronous license check when the cached one is not
 * valid. A failed check leads to the license screen. Depending on the caller extra, the settings
 * and the cast count, it may open Welcomepage or close, and it tells TEOS Manage when no cast is
 * active. It registers itself with RemoteControlAPIServer and BackgroundService. A hidden key
 * sequence opens the license or dongle setup screens.
 */
package com.galletor.webviewtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CodeVerification extends Activity {

    Typeface unicaOneTypeface;
    Handler UIThreadHandler;
    private Context _context = null;

    private WeakReference<CodeVerification> activityRef = null;

    /**
     * Finishes this activity through the weak reference assigned in onCreate.
     */
    public Runnable ExitApp = new Runnable() {
        @Override
        public void run() {
            Log.i("TDMLOGGING", "ExitApp because called by bootreceiver");
            activityRef.get().finish();
        }
    };

    /**
     * State of the hidden key combination: when the first key was pressed and whether the second
     * one followed.
     */
    private Date     combinationStarted = null;
    private boolean  sevenPressed = false;

    // called right after an async LicenseCheck has executed
    protected void afterLicenseCheckFailed(String caller) {
        // A null caller skips the messages but still leads to the license screen.
        if (caller != null)
        if (caller.equals("BackgroundService")) {
            // An expired demo takes precedence. Otherwise a message appears only when no license
            // is held at all.
            if (LicenseCheck.Demo.isExpired()) {
                CustomToast.ShowToast(this, "Your demo has expired. Please purchase a license to continue using TEOS Connect.");
            } else // license check failed for unspecified reason
                if (!LicenseCheck.hasLicense())
                    CustomToast.ShowToast(this, "Please purchase a license to continue using TEOS Connect.");
        }
        // Always reached: the license screen replaces the whole task and this activity closes.
        Intent intent = new Intent(CodeVerification.this, InsertLicense.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // checks the license in the background and opens the license screen if the check fails
    static class CheckIfHasLicenseTask extends LicenseCheck.CheckIfHasLicense {
        private String caller;
        CheckIfHasLicenseTask(CodeVerification p, String caller) {
            super(p);
            this.caller = caller;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The superclass handles the result first. This class only reacts to a failure.
            super.onPostExecute(result);
            if (!result) {
                // weakActivity comes from the superclass; if the activity is already gone, the
                // failure is ignored.
                Activity activity = weakActivity.get();
                if (activity == null)
                    return;
                ((CodeVerification) activity).afterLicenseCheckFailed(caller);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = getApplicationContext();
        activityRef = new WeakReference<>(this);

        // start background service
        Intent intent = new Intent(CodeVerification.this,BackgroundService.class);
        // Checked first so a running service is not started a second time.
        if (!isMyServiceRunning(BackgroundService.class)) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
        }

        // Must run before ShowWelcomepage and PIN are read below.
        GlobalVars.ReadGlobalVarsFromSharedPreferences(this);

        // Without extras the caller stays "", which counts as neither service, so Welcomepage
        // opens when it is enabled.
        String caller = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            caller = extras.getString("caller");
        }

        // check in the background whether we have a valid license
        if (!LicenseCheck.licenseIsValid()) {
            CheckIfHasLicenseTask checkIfHasLicenseTask = new CheckIfHasLicenseTask(this, caller);
            checkIfHasLicenseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if ((caller != null)) {
            if ((!caller.equals("BackgroundService")) && (!caller.equals("RemoteControlAPIServer"))) {
                // start the welcomepage unless called from the service or the remote control API
                if (GlobalVars.Receiver.ShowWelcomepage) {
                    Intent welcomepageIntent = new Intent(CodeVerification.this, Welcomepage.class);
                    welcomepageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(welcomepageIntent);
                    // finish() only schedules the close, so the rest of onCreate still runs.
                    finish();
                }
            }
        }

        // check if max clients exceeded
        if (MainActivity.getNrOfCasts() >= MainActivity.maxCasts) {
            showToast("New connection not possible. Maximum number of casts reached.");
            finish();
        }

        // signal TEOS Manage only when there are no casts
        if (MainActivity.getNrOfCasts() == 0) {
            MainActivity.SignalTeosManage(true);
        }

        setContentView(R.layout.code_verification_activity);

        UIThreadHandler = new Handler();
        unicaOneTypeface = Typeface.createFromAsset(getAssets(), "Fonts/UnicaOne-Regular.ttf");
        TextView codeText = findViewById(R.id.codeText);
        codeText.setTypeface(unicaOneTypeface, Typeface.NORMAL);

        // generate pin in case it doesn't already exist
        if (GlobalVars.Receiver.PIN.isEmpty())
            BackgroundService.generateAndStorePIN(this);

        codeText.setText(GlobalVars.Receiver.PIN);

        // Handing this instance over lets those classes show messages on it or close it.
        RemoteControlAPIServer.setCodeActivityRef(this);
        BackgroundService.setCodeActivityRef(this);
    }

    @Override
    protected void onDestroy() {
        // If a cast did start, the signal sent in onCreate is left in place.
        if (!MainActivity.CastStarted) {
            MainActivity.SignalTeosManage(false);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.w("####", "Keycode = " + String.valueOf(keyCode));
        // The first key starts a 5-second window and is consumed.
        if ( keyCode == KeyEvent.KEYCODE_9 && combinationStarted == null ) {  // number button 9
            Log.w("####", "Combination 1");
            combinationStarted = new Date();
            return true;
        }
        Date dt = new Date();
        // Elapsed time is truncated to whole seconds: 4999 ms gives 4 and passes, 5000 ms gives 5
        // and fails.
        if ( combinationStarted != null && keyCode == KeyEvent.KEYCODE_7 && (dt.getTime() - combinationStarted.getTime()) / 1000 < 5  ) {  // number button 7
            Log.w("####", "Combination 2");
            sevenPressed = true;
            return true;
        } else if ( combinationStarted != null && keyCode == KeyEvent.KEYCODE_1 && sevenPressed && (dt.getTime() - combinationStarted.getTime()) / 1000 < 5  ) {  // number button 1 pressed
            Intent intent = new Intent(this, InsertLicense.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return true;
        } else if ( combinationStarted != null && keyCode == KeyEvent.KEYCODE_2 && sevenPressed && (dt.getTime() - combinationStarted.getTime()) / 1000 < 5  ) {  // number button 2
            Intent intent = new Intent(this, DongleConfigurationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return true;
        } else {
            combinationStarted = null;
            sevenPressed = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wraps a message so it can be posted to the UI thread handler.
     */
    class ShowToast implements Runnable {
        String msg;
        public ShowToast (String text) {
            msg = text;
        }

        @Override
        public void run() {
            showToast(msg);
        }
    }

    private void showToast(String  s) { CustomToast.ShowToast(this, s); }

    public void showToastOnGuiThread(String s) {
        // The handler was created on the main thread in onCreate, so the toast runs there
        // whichever thread calls this.
        UIThreadHandler.post(new ShowToast(s));
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name. On newer Android versions this list covers only
        // the app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i("isMyServiceRunning?", "true");
                return true;
            }
        }
        Log.i("isMyServiceRunning?", "false");
        return false;
    }
}
