package com.galletor.webviewtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.DongleDevice;

@RunWith(RobolectricTestRunner.class)
public class DongleConfigurationActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private DongleDevice dongle;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(WiFiDirect.class, "channel", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefDongleApIp", "127.0.0.1").putString("prefDongleTestApIp", "127.0.0.2").commit();
    }

    @After
    public void tearDown() throws Exception {
        if (dongle != null) dongle.close();
    }

    private DongleConfigurationActivity open() {
        return Robolectric.buildActivity(DongleConfigurationActivity.class).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
    }

    /** Clicks Pair, answering the Wi-Fi Direct group request with the given group (null: none). */
    private void pair(DongleConfigurationActivity a, WifiP2pGroup group) {
        a.findViewById(R.id.pairButton).performClick();
        WifiP2pManager p2p = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        Object channel = ReflectionHelpers.getStaticField(WiFiDirect.class, "channel");
        if (channel != null) shadowOf(p2p).setGroupInfo((WifiP2pManager.Channel) channel, group);
        idle();
    }

    private WifiP2pGroup group() {
        WifiP2pGroup g = new WifiP2pGroup();
        shadowOf(g).setNetworkName("DIRECT-xy-TV");
        shadowOf(g).setPassphrase("p2pSecret1");
        return g;
    }

    private void connected() throws Exception {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        for (int i = 0; i < 300 && alert() == null; i++) {
            idle();
            Thread.sleep(100);
        }
    }

    private boolean configured(String ssid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks())
            if (c.SSID.equals("\"" + ssid + "\"")) return true;
        return false;
    }

    @Test
    public void rangeButtonsSaveTheBeepRangeAndTheScreenOpensWithItChecked() {
        int[] ids = {R.id.radio_range_low, R.id.radio_range_medium, R.id.radio_range_high};
        int[] ranges = {GlobalVars.BeepRangeLow, GlobalVars.BeepRangeMed, GlobalVars.BeepRangeHigh};
        for (int i = 0; i < 3; i++) {
            open().findViewById(ids[i]).performClick();
            GlobalVars.Receiver.BeepRange = -1;
            GlobalVars.ReadGlobalVarsFromSharedPreferences(app);
            assertEquals(ranges[i], GlobalVars.Receiver.BeepRange);
            assertEquals(ids[i], ((RadioGroup) open().findViewById(R.id.radio_range)).getCheckedRadioButtonId());
        }
    }

    @Test
    public void pairingIsRefusedOverEthernetAndAlertsWhenWiFiDirectIsOff() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        DongleConfigurationActivity a = open();
        pair(a, group());
        assertEquals("Please disconnect LAN cable for pairing.", ShadowToast.getTextOfLatestToast());
        assertNull(alert());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        pair(a, null);
        assertTrue(alert().startsWith("Wi-Fi Direct is disabled"));
        assertFalse(configured("TeosConnectPairing"));
    }

    @Test
    public void pairingSendsTheGroupCredentialsToTheDongleAndRestoresTheNetwork() throws Exception {
        dongle = DongleDevice.start(12, null);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        int homeId = wifi.addNetwork(home);
        wifi.enableNetwork(homeId, true);
        wifi.reconnect();

        pair(open(), group());
        assertTrue(configured("TeosConnectPairing"));
        connected();

        assertEquals("DIRECT-xy-TV", dongle.ssid);
        assertEquals("p2pSecret1", dongle.passphrase);
        assertFalse(configured("TeosConnectPairing"));
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(alert().contains("Dongle successfully paired"));
    }

    @Test
    public void keys978SwitchToTheTestNetworkAndFailAfterThreeTries() throws Exception {
        dongle = DongleDevice.start(12, null);
        DongleConfigurationActivity a = open();
        for (int key : new int[] {KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8})
            a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals("Pairing testmode", ShadowToast.getTextOfLatestToast());

        pair(a, group());
        assertTrue(configured("BlueAndRed"));
        connected();

        // The dongle listens on 127.0.0.1 only, the test address setting is 127.0.0.2
        assertNull(dongle.ssid);
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(t -> "Retrying".equals(ReflectionHelpers.getField(shadowOf(t), "text"))).count());
        assertTrue(alert().contains("NOT successfully paired"));
    }

    private String waitStatus(Activity fw, String part) throws Exception {
        TextView status = fw.findViewById(R.id.firmwareStatus);
        for (int i = 0; i < 100 && !status.getText().toString().contains(part); i++) {
            Thread.sleep(100);
            idle();
        }
        return status.getText().toString();
    }

    @Test
    public void firmwareButtonOpensTheUpdateThatUpdatesAnOlderDongleOnly() throws Exception {
        DongleConfigurationActivity a = open();
        a.findViewById(R.id.firmwareButton).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        ActivityController<UpdateDongleFirmwareActivity> fw = Robolectric.buildActivity(UpdateDongleFirmwareActivity.class, started).setup();
        try {
            dongle = DongleDevice.start(12, "127.0.0.1");
            assertEquals("Dongle updated from firmware 12 to 13", waitStatus(fw.get(), "updated"));
            assertEquals("FW 13", dongle.version());
            dongle.close();

            dongle = DongleDevice.start(13, "127.0.0.1");
            assertEquals("Dongle connected, firmware 13 is up to date", waitStatus(fw.get(), "up to date"));
            assertEquals("FW 13", dongle.version());
        } finally {
            fw.pause().stop().destroy();
        }
    }
}
