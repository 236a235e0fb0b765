package com.ixveza.teoscontrol;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

// Implement the control interfaces for plain Android devices through the system services
class AndroidController implements VolumeController, PowerController, ButtonController, AppController {
    private static AndroidController instance;
    private final Context context;

    static AndroidController getInstance(Context context) {
        if (instance == null)
            instance = new AndroidController(context);
        return instance;
    }

    private AndroidController(Context context) {
        this.context = context;
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void adjustVolume(int direction) {
        audioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public String getVolume() {
        return Integer.toString(audioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public String volumeUp() {
        adjustVolume(AudioManager.ADJUST_RAISE);
        return "";
    }

    @Override
    public String volumeDown() {
        adjustVolume(AudioManager.ADJUST_LOWER);
        return "";
    }

    @Override
    public String mute() {
        adjustVolume(AudioManager.ADJUST_MUTE);
        return "";
    }

    @Override
    public String unmute() {
        adjustVolume(AudioManager.ADJUST_UNMUTE);
        return "";
    }

    @Override
    public String toggleMute() {
        adjustVolume(audioManager().isStreamMute(AudioManager.STREAM_MUSIC) ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE);
        return audioManager().isStreamMute(AudioManager.STREAM_MUSIC) ? "muted" : "unmuted";
    }

    @Override
    public String setVolume(int volumeStep) {
        audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volumeStep, AudioManager.FLAG_SHOW_UI);
        return "";
    }

    // The wakeup and sleep keys do nothing when the device is already awake or asleep
    @Override
    public String powerOn() {
        return buttonPress(KeyEvent.KEYCODE_WAKEUP);
    }

    @Override
    public String powerOff() {
        return buttonPress(KeyEvent.KEYCODE_SLEEP);
    }

    @Override
    public String powerState() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive() ? "true" : "false";
    }

    @Override
    public String buttonHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
        return "";
    }

    // Injects a key down and up event; Instrumentation refuses to do that on the main thread
    @Override
    public String buttonPress(final int buttonCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new Instrumentation().sendKeyDownUpSync(buttonCode);
                } catch (RuntimeException e) {
                    Log.e("AndroidController", "Could not inject key " + buttonCode, e);
                }
            }
        }).start();
        return "";
    }

    // params is the package name of the app to start
    @Override
    public String startApp(String params) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(params);
        if (launchIntent == null)
            return "App " + params + " is not installed";
        context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "";
    }

    // Sends the running app to the background and ends it there; this app itself keeps running
    @Override
    public String stopApp() {
        String runningApp = getRunningApp();
        if (runningApp.isEmpty() || runningApp.equals(context.getPackageName()))
            return "";
        buttonHome();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses(runningApp);
        return "";
    }

    // Package name of the app in the foreground, "" when none is known
    @Override
    public String getRunningApp() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
            return "";
        return tasks.get(0).topActivity.getPackageName();
    }
}
