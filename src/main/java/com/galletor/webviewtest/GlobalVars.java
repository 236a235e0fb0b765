package com.galletor.webviewtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Static settings shared by the app, loaded from default SharedPreferences.
 */
public class GlobalVars {

    public static void ReadGlobalVarsFromSharedPreferences(Context context)
    {
        Log.d("TEOSLOGGING", "Reading shared preferences");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        GlobalVars.Receiver.LicenseCode = prefs.getString("prefLicensecode", "");
        GlobalVars.Receiver.DemosUsed = prefs.getInt("prefDemosUsed", 0);
        GlobalVars.Receiver.DemoModeStarted = prefs.getLong("prefDemoModeStarted", 0);
        // Defaults to 1296000000 ms, which is 15 days.
        GlobalVars.Receiver.DemoModeDuration = prefs.getLong("prefDemoModeDuration", 1296000000L);
        GlobalVars.Receiver.LogicalName = prefs.getString("prefLogicalName", "");
        GlobalVars.Receiver.PIN = prefs.getString("prefPIN", "");
        GlobalVars.Receiver.ShowWelcomepage = prefs.getBoolean("prefShowWelcomepage", false);

        // Must be one of the BeepRange constants; the radio buttons only map those three values.
        GlobalVars.Receiver.BeepRange = prefs.getInt("prefBeepRange", GlobalVars.BeepRangeMed);

        // Read TEOS base URL form shared preferences (cast from background service over TCP)
        GlobalVars.Receiver.TeosManageBaseURL = prefs.getString("prefTeosManageBaseURL", "");
        long lastSet = prefs.getLong("prefTeosManageBaseURLLastSet", 0);

        // If it is null or empty - or if the value has never been set - or if it was not renewed the last 24 hours
        if (GlobalVars.Receiver.TeosManageBaseURL == null
                || GlobalVars.Receiver.TeosManageBaseURL.equals("")
                || (System.currentTimeMillis() - lastSet > 24 * 60 * 60 * 1000))
        {
            // kick off a background thread to get the value from TEOS Manage over a local socket
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null result keeps the old value and timestamp, so the fetch is tried again
                    // on the next read.
                    String baseUrl = getTeosBaseUrl();
                    if (baseUrl != null)
                    {
                        // Written from the background thread while readers on other threads may
                        // still see the older value.
                        GlobalVars.Receiver.TeosManageBaseURL = baseUrl;

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("prefTeosManageBaseURL", baseUrl);
                        editor.putLong("prefTeosManageBaseURLLastSet", System.currentTimeMillis());
                        editor.apply();
                    }
                }
            }).start();
        }
    }

    /**
     * Sends one line to a local service on port 9015 and takes the first reply line; null on any
     * I/O error, or if the service closes without replying.
     */
    private static String getTeosBaseUrl()
    {
        try
        {
            Log.d("TEOSLOGGING", "Trying to get Teos URL from com.ixveza.manage");

            Socket connectionSocket = new Socket("127.0.0.1", 9015);
            PrintStream toClient = new PrintStream(connectionSocket.getOutputStream());
            toClient.println("GetTeosBaseUrl");
            toClient.flush();
            InputStream in = connectionSocket.getInputStream();
            BufferedReader inString = new BufferedReader(new InputStreamReader(in));
            String baseUrl = inString.readLine();
            // The socket is not closed if a read throws.
            connectionSocket.close();

            Log.d("TEOSLOGGING", "Succesfully fetched Teos URL: " + baseUrl);

            return baseUrl;
        }
        catch (IOException e)
        {
            Log.w("TEOSLOGGING", "Error getting Teos URL from com.ixveza.manage. Is the background service running? Is the app new enough to support it?");
            return null;
        }
    }

    public static final int BeepRangeLow = 3;
    public static final int BeepRangeMed = 5;
    public static final int BeepRangeHigh = 7;

    public static class Receiver {
        public static String LicenseCode = "";          // License code used to identify receiver to the TEOS Cloud
        public static int DemosUsed = 0;                // Number of times demo mode have been activated
        public static long DemoModeStarted = 0;         // Date / time demo mode was activated
        public static long DemoModeDuration;            // Duration of demo mode in milliseconds
        public static String LogicalName = "";           // Logical name - used to identify receiver to user
        public static String PIN = "";                   // PIN code used to unlock the settings menu
        public static boolean ShowWelcomepage = false;  // true: Display welcomepage when no broadcast from TEOS Connect

        public static String TeosManageBaseURL = "";

        public static int BeepRange = BeepRangeMed;

        public static String Location = null;            // Location
    }
}
