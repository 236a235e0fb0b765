package com.ixveza.teoscontrol;

import android.content.Context;

// SKELETON: to be written (issue 5)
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

    @Override public String getVolume() { return "TODO"; }
    @Override public String volumeUp() { return "TODO"; }
    @Override public String volumeDown() { return "TODO"; }
    @Override public String mute() { return "TODO"; }
    @Override public String unmute() { return "TODO"; }
    @Override public String toggleMute() { return "TODO"; }
    @Override public String setVolume(int volumeStep) { return "TODO"; }
    @Override public String powerOn() { return "TODO"; }
    @Override public String powerOff() { return "TODO"; }
    @Override public String powerState() { return "TODO"; }
    @Override public String buttonHome() { return "TODO"; }
    @Override public String buttonPress(int buttonCode) { return "TODO"; }
    @Override public String startApp(String params) { return "TODO"; }
    @Override public String stopApp() { return "TODO"; }
    @Override public String getRunningApp() { return "TODO"; }
}
