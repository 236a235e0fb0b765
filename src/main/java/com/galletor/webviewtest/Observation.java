/*
 * Listener notified of connection changes, receiving the related NetworkInfo.
 */
package com.galletor.webviewtest;

import android.net.NetworkInfo;

public interface Observation {
    void onConnectedChanged(NetworkInfo networkinfo);
}
