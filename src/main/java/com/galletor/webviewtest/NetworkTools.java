package com.galletor.webviewtest;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network helpers.
 */
public class NetworkTools {
    /**
     * The hardware address of the first network interface that has one, as AA:BB:CC:DD:EE:FF, or
     * "" when none has.
     */
    public static String getMacAddr() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(String.format("%02X:", b));
                return sb.substring(0, sb.length() - 1);
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
