/*
 * Hands out one lazily created controller per interface, choosing it by whether
 * android.os.Build.MODEL contains "BRAVIA". On such models the volume, power, button and input
 * getters return the shared BraviaIPController. On other models the volume, power and button
 * getters return the shared AndroidController. Each choice is cached in a static field, so the
 * context passed on later calls has no effect once a field is set.
 */
package com.ixveza.teoscontrol;

import android.content.Context;

public class Controllers {

    private static VolumeController volumeControllerInstance;
    private static PowerController powerControllerInstance;
    private static ButtonController buttonControllerInstance;
    private static AppController appControllerInstance;
    private static InputController inputControllerInstance;

    public static VolumeController getVolumeController(Context context) {
        if (volumeControllerInstance == null) {
            // The match is case-sensitive and can appear anywhere in the model string.
            if (android.os.Build.MODEL.contains("BRAVIA")) {
                //For Bravia TVs use BraviaIPController
                volumeControllerInstance = BraviaIPController.getInstance(context);
            } else {
                //Default to AndroidController
                volumeControllerInstance = AndroidController.getInstance(context);
            }
        }

        return volumeControllerInstance;
    }

    public static PowerController getPowerController(Context context) {
        if (powerControllerInstance == null) {
            if (android.os.Build.MODEL.contains("BRAVIA")) {
                powerControllerInstance = BraviaIPController.getInstance(context);
            } else {
                powerControllerInstance = AndroidController.getInstance(context);
            }
        }

        return powerControllerInstance;
    }

    public static ButtonController getButtonController(Context context) {
        if (buttonControllerInstance == null) {
            if (android.os.Build.MODEL.contains("BRAVIA")) {
                buttonControllerInstance = BraviaIPController.getInstance(context);
            } else {
                buttonControllerInstance = AndroidController.getInstance(context);
            }
        }

        return buttonControllerInstance;
    }

    public static AppController getAppController(Context context){
        if(appControllerInstance==null) {

            // Always AndroidController, whatever the model.
            appControllerInstance = AndroidController.getInstance(context);

        }

        return appControllerInstance;
    }

    public static InputController getInputController(Context context){
        if(inputControllerInstance==null) {
            // There is no fallback, so on other models the field stays null, this getter returns
            // null, and the model is checked again on every call.
            if (android.os.Build.MODEL.contains("BRAVIA")) {
                inputControllerInstance = BraviaIPController.getInstance(context);
            }
        }

        return inputControllerInstance;
    }


}
