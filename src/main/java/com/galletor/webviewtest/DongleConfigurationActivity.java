package com.galletor.webviewtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

/**
 * Pairs a dongle: reads the Wi-Fi Direct access point credentials, joins the dongle's pairing
 * network, sends the credentials over TCP, then restores the previous Wi-Fi network.
 */
public class DongleConfigurationActivity extends Activity implements Observation
{
    private Context _context = null;
    private String TAG = this.getClass().getSimpleName();

    // Used for detecting combination to start dongle pairing testmode
    private Date combinationStarted = null;
    private boolean sevenPressed = false;

    private WifiManager m_manager = null;
    private String pairingAPssid = "TeosConnectPairing";
    private String pairingAPpsk = "Teos7890Connect";
    private String dongleApIp = "10.146.216.1";

    private String ssid = null;
    private String psk = null;

    // Used broadcast receiver to detect when full connection has been established
    private WifiStateReceiver m_stateReceiver = null;

    // Used for restoring previous connection
    private String currentConnSSID;
    private int currentNetworkId;

    // Progress dialog displayed during the pairing procedure
    private static ProgressDialog progressDialog;

    // Handler that runs on the UI thread
    Handler UIThreadHandler;

    // Background thread sending the connection parameters to the dongle
    private Thread sendWifiDirectInfoThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dongle_configuration);

        UIThreadHandler = new Handler();

        // Read beep range variable and select correct radio button
        RadioGroup rangeRadioGroup = findViewById(R.id.radio_range);
        if (GlobalVars.Receiver.BeepRange == GlobalVars.BeepRangeLow)
            rangeRadioGroup.check(R.id.radio_range_low);
        else if (GlobalVars.Receiver.BeepRange == GlobalVars.BeepRangeMed)
            rangeRadioGroup.check(R.id.radio_range_medium);
        else if (GlobalVars.Receiver.BeepRange == GlobalVars.BeepRangeHigh)
            rangeRadioGroup.check(R.id.radio_range_high);

        _context = getApplicationContext();
        dongleApIp = PreferenceManager.getDefaultSharedPreferences(_context).getString("prefDongleApIp", dongleApIp);
    }

    public void onRangeRadioButtonClicked(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = prefs.edit();

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_range_low:
                if (checked)
                    GlobalVars.Receiver.BeepRange = GlobalVars.BeepRangeLow;
                break;

            case R.id.radio_range_medium:
                if (checked)
                    GlobalVars.Receiver.BeepRange = GlobalVars.BeepRangeMed;
                break;

            case R.id.radio_range_high:
                if (checked)
                    GlobalVars.Receiver.BeepRange = GlobalVars.BeepRangeHigh;
                break;
        }

        // Stored even when the click unchecked a button, so the saved value is whatever BeepRange
        // already holds.
        editor.putInt("prefBeepRange", GlobalVars.Receiver.BeepRange);
        editor.commit();
    }

    public void DongleFirmwareButtonClick(View view)
    {
        Intent intent = new Intent(getApplicationContext(),
                UpdateDongleFirmwareActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.w("####", "Keycode = " + String.valueOf(keyCode));

        // A 9 starts the sequence only when none is in progress; it is consumed and not passed on.
        if (keyCode == KeyEvent.KEYCODE_9 && combinationStarted == null)
        {
            Log.w("####", "Combination 1");

            // First key combination started
            combinationStarted = new Date();

            return true;
        }

        Date now = new Date();

        // The 7 counts only within 5 whole seconds of the 9 and only once; the quotient is
        // truncated, so up to 5999 ms still passes.
        if (combinationStarted != null && keyCode == KeyEvent.KEYCODE_7 && ((now.getTime() - combinationStarted.getTime()) / 1000) < 5 && !sevenPressed)
        {
            Log.w("####", "Combination 2");

            sevenPressed = true;

            return true;
        }

        // The 8 finishes the sequence only after the 7 and within the same 5-second window; it
        // switches pairing to the test network and address for this activity instance.
        if (combinationStarted != null && keyCode == KeyEvent.KEYCODE_8 && sevenPressed && ((now.getTime() - combinationStarted.getTime()) / 1000) < 5) {
            Log.w("####", "Combination 3a - Pairing testmode");

            showToast ("Pairing testmode");

            pairingAPssid = "BlueAndRed";
            pairingAPpsk = "YOUR_TEST_AP_PSK";
            dongleApIp = PreferenceManager.getDefaultSharedPreferences(_context).getString("prefDongleTestApIp", "192.168.0.116");

            combinationStarted = null;
            sevenPressed = false;

            return true;
        }

        // Any other key, or a key outside the window, resets the sequence so a new one must begin
        // with 9.
        combinationStarted = null;
        sevenPressed = false;

        return super.onKeyDown(keyCode, event);
    }

    public void PairButtonClick(View view)
    {
        if (m_manager == null)
            m_manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Check if LAN cable is connected
        ConnectivityManager cm = (ConnectivityManager) ApplicationExt.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isWiredConnection = activeNetwork != null &&
                activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET;

        // Pairing is refused over Ethernet; the user must unplug the cable first.
        if (isWiredConnection)
        {
            showToast("Please disconnect LAN cable for pairing.");
            return;
        }

        // Show "Pairing started" progress dialog
        progressDialog = ProgressDialog.show(this, "Pairing - Please wait", "0% - Pairing started", true, false);

        Log.d("PairButtonClick", "Read AP params");
        ReadWiFiAccessPointParams(true);
    }

    /**
     * When pairing is false, the read only stores ssid and psk and never touches the progress
     * dialog.
     */
    private void ReadWiFiAccessPointParams(final boolean pairing)
    {
        try {
            // Attempt to read WiFi access point parameters
            WiFiDirect.ReadWiFiAccessPointParams(this, new WiFiDirect.AccessPointParamsCallback()
            {
                @Override
                public void onFinished(String apSsid, String apPsk)
                {
                    // A null ssid is taken as the read failing; apPsk is not checked.
                    if (apSsid == null)
                    {
                        // Failed to read WiFi access point parameters.
                        // This is expected to be because Wi-Fi Direct is turned off.

                        if (pairing)
                        {
                            progressDialog.dismiss();

                            ShowAlert("Wi-Fi Direct is disabled. Please turn on Wi-Fi Direct to allow pairing.");
                        }
                    }
                    else
                    {
                        ssid = apSsid;
                        psk = apPsk;

                        if (pairing)
                            ConnectToDongle();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            progressDialog.dismiss();

            ShowAlert("Technical error 1. Please contact support.");
        }
    }

    private void ConnectToDongle()
    {
        // Remember current network connection
        Log.d("ConnectToDongle", "Remember current connection");
        // The network id is kept so it can be re-enabled later; -1 means there was no saved
        // network to restore.
        WifiInfo wi = m_manager.getConnectionInfo();
        currentNetworkId = wi.getNetworkId();
        currentConnSSID = wi.getSSID();

        progressDialog.setMessage("10% - Connecting to dongle");

        // Connect to teos dongle AP
        if (!ConnectToWiFiNetwork(pairingAPssid, pairingAPpsk))
        {
            progressDialog.dismiss();

            ShowAlert("Failed to connect to dongle. Please hold button for 10 sec and then try again.");

            return;
        }

        // Register for state changes
        if (m_stateReceiver == null)
        {
            m_stateReceiver = new WifiStateReceiver(this);
            Log.d(TAG, "register wifi state receiver");
            registerReceiver(m_stateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    private boolean ConnectToWiFiNetwork(String SSID, String pw)
    {
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects SSID and key wrapped in double quotes for plain-text values.
        conf.SSID = "\"" + SSID + "\"";
        conf.preSharedKey = "\"" + pw + "\"";

        int netId = m_manager.addNetwork(conf);
        Log.d("WifiPreference", "add Network returned " + netId);
        if (netId == -1)
            return false;

        // Disconnecting before enableNetwork with disableOthers set makes the device move to the
        // dongle network instead of staying on the current one.
        m_manager.disconnect();
        boolean result = m_manager.enableNetwork(netId, true);
        Log.d("WifiPreference", "enableNetwork returned " + result);
        result = m_manager.reconnect();

        Log.d("WifiPreference", "reconnect returned " + result);

        // Only the reconnect result is returned; a false from enableNetwork is logged but does not
        // fail the call.
        return result;
    }

    @Override
    public void onConnectedChanged(NetworkInfo networkInfo) {
        Log.d(TAG, "onConnectedChanged()");

        String state = networkInfo.getState().toString();

        // Compared by the NetworkInfo.State name; only CONNECTED starts the send, and progress
        // goes 10%, 30%, 70%.
        if (state.equals("CONNECTED"))
        {
            // Unregistering twice throws IllegalArgumentException, which is caught so a late
            // duplicate event does not crash.
            try
            {
                // Unregister for state changes
                Log.d(TAG, "unregister wifi state receiver");
                unregisterReceiver(m_stateReceiver);
                m_stateReceiver = null;
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, "IllegalArgumentException!!!" + e);
            }

            progressDialog.setMessage("70% - Connected to dongle");

            // Start background thread to send connection parameters to dongle
            sendWifiDirectInfoThread = new Thread(new SendWifiDirectInfoThread());
            sendWifiDirectInfoThread.start();
        }
        else if (state.equals("CONNECTING"))
        {
            progressDialog.setMessage("30% - Connecting to dongle");
        }
    }

    /**
     * Concatenates a then b; for example 4 and 4 bytes give an 8-byte array with b starting at
     * index 4.
     */
    private static byte[] Combine(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private boolean SendWifiDirectInfo()
    {
        try
        {
            // Sleep for a bit to make sure dongle is ready
            Thread.sleep(4000);

            InetAddress IPAddress = null;
            Socket s = null;
            OutputStream out = null;

            Log.d(TAG, "Creating socket");

            IPAddress = InetAddress.getByName(dongleApIp);
            s = new Socket(IPAddress, 9005);
            s.setTcpNoDelay(true);

            Log.d(TAG, "Getting output stream");

            out = s.getOutputStream();

            Log.d(TAG, "Sending init msg");

            // Send init msg
            byte[] msg = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x06, (byte)0x00, (byte)0xA9, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xA9 };
            out.write(msg);
            out.flush();

            Log.d(TAG, "Creating byte[]'s for parts");

            msg = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };

            // Create command part
            byte[] cmdBytes = new byte[] { (byte)0x00, (byte)0xA9, (byte)0x00, (byte)0x01 };

            // Create payload part
            String ssidAndPw = ssid + "##" + psk;
            byte[] ssidAndPwBytes = ssidAndPw.getBytes();

            Log.d(TAG, "Creating byte[] for length");

            // The length field counts the payload plus the 4 command bytes; for a 10-byte payload
            // it is 14, written big-endian as 00 00 00 0E.
            int length = ssidAndPwBytes.length + 4;
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt(length);
            byte[] bLength = bb.array();

            Log.d(TAG, "Sending wifi connection msg");

            // Wire layout: 4 leading bytes, 4-byte length, 4 command bytes, then the payload.
            msg = Combine(msg, bLength);
            msg = Combine(msg, cmdBytes);
            msg = Combine(msg, ssidAndPwBytes);
            out.write(msg);

            Log.d(TAG, "Closing outputstream and socket");

            // Close outputstream / socket
            out.close();
            s.close();

            return true;
        }
        catch (Exception e)
        {
            // Any failure, including the connect, ends in a toast and false; the socket is not
            // closed on this path.
            showToastOnGuiThread("Error sending connection parameters: " + e.getMessage());
            return false;
        }
    }

    class SendWifiDirectInfoThread implements Runnable  {

        public SendWifiDirectInfoThread(){
        }

        /**
         * Tries up to 3 times with no delay between tries beyond the 4-second sleep inside each
         * send.
         */
        @Override
        public void run() {
            boolean result = false;
            int tries = 0;

            // Try 3 times
            while (tries < 3)
            {
                result = SendWifiDirectInfo();

                if (result)
                    break;

                tries++;
                showToastOnGuiThread("Retrying");
            }

            // tries reaches 3 only when every try failed, since a success breaks before the
            // increment.
            if (tries == 3)
            {
                // Failed 3 times in a row
                showToastOnGuiThread("Sending connection parameters failed");
            }

            // The finish runs on the UI thread because it changes the dialog and shows alerts.
            UIThreadHandler.post(new FinishPairing(tries != 3));
        }
    }

    class FinishPairing implements Runnable  {
        private boolean _success = false;

        FinishPairing(boolean success) {
            _success = success;
        }

        /**
         * Order matters: drop the dongle network and remove its saved configuration before
         * re-enabling the old one, so the device does not rejoin the dongle.
         */
        @Override
        public void run() {

            // Disconnect current wifi connection
            m_manager.disconnect();

            // Forget WiFi network
            ForgetWiFiNetwork(pairingAPssid);

            // Restore previous connection if any
            if (currentNetworkId != -1)
            {
                progressDialog.setMessage("90% - Attempting to restore Wi-Fi connection to: " + currentConnSSID);

                if (m_manager.enableNetwork(currentNetworkId, true))
                {
                    showToast("Connection restored.");
                }
                else
                {
                    showToast("Failed to restore previous Wi-Fi connection to: " + currentConnSSID);
                }
            }

            // Dismiss progress dialog
            progressDialog.dismiss();

            if (_success)
                ShowAlert("100% - Dongle successfully paired. You can now remove the dongle from the TV and start using TEOS Connect.");
            else
                ShowAlert("100% - Error: Dongle NOT successfully paired");
        }
    }

    private void ForgetWiFiNetwork(String ssid)
    {
        List<WifiConfiguration> list = m_manager.getConfiguredNetworks();
        String networkSSID = "\"" + ssid + "\"";

        // Removes every saved entry with the quoted SSID, so duplicates from repeated pairing are
        // all cleared.
        for (WifiConfiguration config : list)
        {
            if (config.SSID.equals(networkSSID))
            {
                m_manager.removeNetwork(config.networkId);
                m_manager.saveConfiguration();
            }
        }
    }

    private void ShowAlert(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showToast(String text)
    {
        CustomToast.ShowToast(DongleConfigurationActivity.this, text);
    }

    /**
     * Callers off the UI thread must go through this, since toasts need the UI thread.
     */
    private void showToastOnGuiThread(String text)
    {
        UIThreadHandler.post(new ShowToast(text));
    }

    class ShowToast implements Runnable {
        String msg;

        public ShowToast(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            showToast(msg);
        }
    }
}
