package com.ixveza.teoscontrol;

import android.content.Context;
import android.os.PowerManager;

import com.galletor.webviewtest.ApplicationExt;

/**
 * Device functions of the APPC-10DSQ, TEOS-Book and TEP-TX5 models.
 */
class APPC10DSQ {
    static void Reboot() {
        PowerManager powerManager = (PowerManager) ApplicationExt.getAppContext().getSystemService(Context.POWER_SERVICE);
        powerManager.reboot(null);
    }
}
