package com.galletor.webviewtest;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Reads the network name and passphrase of this device's Wi-Fi Direct group.
 */
public class WiFiDirect {
    // One channel for the app; each initialize opens a new one that is never closed.
    private static WifiP2pManager.Channel channel;

    public interface AccessPointParamsCallback {
        /**
         * Both are null when there is no group (Wi-Fi Direct off).
         */
        void onFinished(String apSsid, String apPsk);
    }

    public static void ReadWiFiAccessPointParams(Activity activity, final AccessPointParamsCallback callback) {
        WifiP2pManager manager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        if (channel == null)
            channel = manager.initialize(activity.getApplicationContext(), activity.getMainLooper(), null);
        manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null)
                    callback.onFinished(null, null);
                else
                    callback.onFinished(group.getNetworkName(), group.getPassphrase());
            }
        });
    }
}
