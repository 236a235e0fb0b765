/*
 * The application class: keeps the application context for code without one of its own, and tells
 * whether the app runs on a Sony Bravia TV (the same model test Controllers uses).
 */
package com.galletor.webviewtest;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public class ApplicationExt extends Application {
    private static Context appContext;

    public static boolean runningOnBravia = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        runningOnBravia = Build.MODEL.contains("BRAVIA");
    }

    public static Context getAppContext() {
        return appContext;
    }
}
