package com.galletor.webviewtest;

import java.net.Socket;

public class Dongle{
    Socket socket;
    String fwVersionString;
    int fwVersion;
    int fwVersionBeforeBoot;
    boolean updatingFW;
    boolean updated;

    public Dongle()
    {
        socket = null;

        // -1 marks that no firmware version has been recorded before a boot yet.
        fwVersionBeforeBoot = -1;
        updatingFW = false;
        updated = false;
    }
}
