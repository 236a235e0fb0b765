package com.galletor.webviewtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Hands the NetworkInfo of each Wi-Fi network state change to its observer.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final Observation observation;

    public WifiStateReceiver(Observation observation) {
        this.observation = observation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null)
                observation.onConnectedChanged(networkInfo);
        }
    }
}
