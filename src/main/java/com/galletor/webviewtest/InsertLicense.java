/*
 * Activity where the user enters a license code and device name, toggles the welcome page, or
 * starts a demo. onCreate fills the fields from the shared GlobalVars.Receiver state, and each
 * handler writes its changes back there and into the default SharedPreferences. Save checks the
 * inputs and calls applyLicenseCode, which hands the online check to a LicenseCheck.CheckLicense
 * task on the thread pool. ActivateDemoMode may first ask for storage permission and then
 * continues from onRequestPermissionsResult.
 */
package com.galletor.webviewtest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class InsertLicense extends Activity {
    public static final String ACTIVATED_LICENSE_PLACEHOLDER = "********"; // Shown when a license code has once been accepted

    private TextView _txtViewLicenseCode;
    private TextView _txtViewLogicalName;
    private CheckBox _chkBoxShowWelcomepage;

    private Context _context = null;

    /**
     * Created when the class is initialized, so it posts to that thread's looper; it is shared by
     * every instance of this activity.
     */
    private static Handler checkLicenseHandler = new Handler();

    private String TAG = this.getClass().getSimpleName();

    /**
     * Matched in onRequestPermissionsResult to resume the demo start after the permission dialog.
     */
    private static final int REQUEST_STARTDEMO_PERMISSIONS = 123456;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_license);

        _txtViewLicenseCode = (TextView) findViewById(R.id.licensecode);
        // The stored marker becomes the placeholder, so pressing Save without editing reaches the
        // placeholder branch of applyLicenseCode and skips a new check.
        if (GlobalVars.Receiver.LicenseCode.equals("validPreviousInstallation")) {
            _txtViewLicenseCode.setText(ACTIVATED_LICENSE_PLACEHOLDER); // Don't show the stored marker to the user
        } else {
            _txtViewLicenseCode.setText(GlobalVars.Receiver.LicenseCode); // Last stored license code shown
        }

        _txtViewLogicalName = (TextView) findViewById(R.id.logicalName);
        _txtViewLogicalName.setText(GlobalVars.Receiver.LogicalName);

        _chkBoxShowWelcomepage = (CheckBox) findViewById(R.id.checkboxShowWelcomepage);
        _chkBoxShowWelcomepage.setChecked(GlobalVars.Receiver.ShowWelcomepage);

        _context = getApplicationContext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STARTDEMO_PERMISSIONS) {
            // Only the first result is read because exactly one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The view argument is unused; calling again re-checks the permission, which is
                // now granted, and goes on to start the demo.
                ActivateDemoMode(null);
            }
            else {
                CustomToast.ShowToast(this, "Could not start TEOS Connect demo.");
            }
        }
    }

    public void ActivateDemoMode(View view) {
        // Permission is requested only when a demo can start; otherwise start() runs and its false
        // result shows the expiry toast.
        if (LicenseCheck.Demo.canStart()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissionsToRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissionsToRequest, REQUEST_STARTDEMO_PERMISSIONS);
                return;
            }
        }

        if(LicenseCheck.Demo.start(_context)) {
            // Persisted below so the demo count and start time survive an app restart.
            GlobalVars.Receiver.DemoModeStarted = System.currentTimeMillis(); // Store time at which demo mode is started
            GlobalVars.Receiver.DemosUsed++; // Also increase the number of demos used
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("prefDemosUsed", GlobalVars.Receiver.DemosUsed);
            editor.putLong("prefDemoModeStarted", GlobalVars.Receiver.DemoModeStarted);
            editor.commit();
            finish();
        }
        else {
            CustomToast.ShowToast(this, "Your demo has expired. Please purchase a license to continue using TEOS Connect.");
        }
    }

    public void Save(View view) {
        String licenseCode = _txtViewLicenseCode.getText().toString();
        String logicalName = _txtViewLogicalName.getText().toString();

        // This check does not return, so both empty fields get their errors at once; only an empty
        // license code stops the apply.
        if (logicalName.isEmpty()) {
            _txtViewLogicalName.setError("Is required");
            CustomToast.ShowToast(this, "Please insert a name for this device.");
        }

        if (licenseCode.isEmpty()) {
            _txtViewLicenseCode.setError("Is required");
            CustomToast.ShowToast(this, "Please insert a license code.");
        }
        else {
            applyLicenseCode(licenseCode, logicalName, false);
        }
    }

    public void applyLicenseCode(String licenseCode, String logicalName, boolean silent) {
        GlobalVars.Receiver.LogicalName = logicalName;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefLogicalName", GlobalVars.Receiver.LogicalName);
        editor.commit();

        // The placeholder means a code was already accepted, so the activity just closes without
        // contacting the server.
        if(!licenseCode.equals(ACTIVATED_LICENSE_PLACEHOLDER)) { // Only check if no previous code placeholder is used
            GlobalVars.Receiver.LicenseCode = licenseCode;

            // Weak reference so the task does not keep this activity alive if it is closed before
            // the check finishes.
            final WeakReference<Activity> insertLicActRef = new WeakReference<>(this);
            checkLicenseHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // THREAD_POOL_EXECUTOR runs the check alongside other AsyncTasks instead
                        // of queuing it on the default serial executor.
                        new LicenseCheck.CheckLicense(_context, insertLicActRef).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    catch (RejectedExecutionException ex) {
                        // A rejected task is only logged; the user still sees the checking toast
                        // unless silent.
                        Log.e("SaveLicenseCode", "LicenseCheck: could not execute task to check license");
                    }
                }
            });
            // Silent callers apply a code without any toast.
            if(!silent)
                CustomToast.ShowToast(this, "Checking license online, please wait....");
        }
        else {
            finish();
        }
    }

    public void SaveShowWelcompageCheck(View view) {
        // Written immediately on each checkbox change, separately from Save.
        GlobalVars.Receiver.ShowWelcomepage = _chkBoxShowWelcomepage.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefShowWelcomepage", GlobalVars.Receiver.ShowWelcomepage);
        editor.commit();
    }
}
