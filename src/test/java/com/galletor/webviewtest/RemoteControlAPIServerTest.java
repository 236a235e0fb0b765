package com.galletor.webviewtest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import com.ixveza.teoscontrol.DeviceControlTest;

import standins.ManagerApp;

/** The remote-control HTTP API on 9020, with the manager app stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlAPIServerTest {
    private static final String MANAGER = "http://127.0.0.1:9016";
    private Application app;
    private ManagerApp manager;
    private ServiceController<BackgroundService> service;
    private String contentType;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GlobalVars.Receiver.LicenseCode = "";
        GlobalVars.Receiver.DemosUsed = 0;
        GlobalVars.Receiver.DemoModeStarted = 0;
        GlobalVars.Receiver.Location = null;
        manager = ManagerApp.start();
        service = Robolectric.buildService(BackgroundService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        manager.close();
    }

    private String get(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9020" + path).openConnection();
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        int code = c.getResponseCode();
        contentType = c.getContentType();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private void awaitManagerUrl() throws InterruptedException {
        await(() -> MANAGER.equals(GlobalVars.Receiver.TeosManageBaseURL));
    }

    private CodeVerification showPin() throws Exception {
        assertEquals("200 {}", get("/showpin", null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CodeVerification.class.getName(), intent.getComponent().getClassName());
        assertEquals("RemoteControlAPIServer", intent.getStringExtra("caller"));
        return Robolectric.buildActivity(CodeVerification.class, intent).setup().get();
    }

    @Test
    public void commandsNeedAValidToken() throws Exception {
        // A service started with no PIN stored makes one, so an empty PIN never pairs.
        service.destroy();
        GlobalVars.Receiver.PIN = "";
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("prefPIN").commit();
        service = Robolectric.buildService(BackgroundService.class).create();
        assertEquals("200 {}", get("/gettoken?pin=", null));
        assertEquals("401 {}", get("/volume/up", null));
        assertEquals("401 {}", get("/volume/up", "0123abcd"));
        String token = get("/gettoken?pin=" + GlobalVars.Receiver.PIN, null).substring(4);
        assertTrue(token, token.matches("[0-9a-f]+"));
    }

    private void startDemo() {
        InsertLicense license = Robolectric.buildActivity(InsertLicense.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        license.ActivateDemoMode(null);
        assertTrue(LicenseCheck.licenseIsValid());
    }

    @Test
    public void pinScreenPairing() throws Exception {
        // The demo keeps the PIN screen's own licence check from closing it.
        startDemo();

        CodeVerification screen = showPin();
        String pin = GlobalVars.Receiver.PIN;
        String wrong = pin.equals("0000") ? "1111" : "0000";
        assertEquals("200 {}", get("/gettoken?pin=" + wrong, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid PIN entered.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        String answer = get("/gettoken?pin=" + pin, null);
        assertTrue(answer, answer.matches("200 [0-9a-f]+"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNotEquals(pin, GlobalVars.Receiver.PIN);
        assertEquals(GlobalVars.Receiver.PIN, PreferenceManager.getDefaultSharedPreferences(app).getString("prefPIN", ""));
        assertEquals("{\"result\": true, \"message\": \"\"}", get("/devicename", answer.substring(4)).substring(4));

        screen = showPin();
        get("/hidepin", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void managerAndConnectAppsStarted() throws Exception {
        startDemo();
        String token = get("/gettoken?pin=" + GlobalVars.Receiver.PIN, null).substring(4);
        // The manager app not installed: IPTV answers its own failure; signage fails on the missing launch intent.
        assertFalse(new JSONObject(get("/app/iptv/12?url=1", token).substring(4)).getBoolean("result"));
        assertTrue(get("/app/signage", token).startsWith("200 {\"result\": false, "));
        assertNull(shadowOf(app).getNextStartedActivity());
        // app/connect opens this app's own launcher screen.
        assertTrue(new JSONObject(get("/app/connect", token).substring(4)).getBoolean("result"));
        assertEquals(CodeVerification.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        DeviceControlTest.install("com.ixveza.manage");
        assertTrue(new JSONObject(get("/app/iptv/12?url=1", token).substring(4)).getBoolean("result"));
        assertEquals("12", shadowOf(app).getNextStartedActivity().getStringExtra("iptvChannel"));
        assertTrue(new JSONObject(get("/app/signage", token).substring(4)).getBoolean("result"));
        assertEquals("com.ixveza.manage", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void managerAppAddress() throws Exception {
        // None saved: the service's start fetched it from the manager app's socket.
        awaitManagerUrl();
        assertEquals("200 {\"result\":true,\"message\":\"" + MANAGER + "\"}", get("/getteosurl", null));
        // Only a paired client may change it.
        assertEquals("401 {}", get("/setteosurl?url=http://127.0.0.1:9017", null));
        assertEquals(MANAGER, GlobalVars.Receiver.TeosManageBaseURL);
        String token = get("/gettoken?pin=" + GlobalVars.Receiver.PIN, null).substring(4);
        assertEquals("200 {\"result\":true,\"message\":\"http://127.0.0.1:9017\"}", get("/setteosurl?url=http://127.0.0.1:9017", token));
        assertEquals("200 {\"result\":true,\"message\":\"http://127.0.0.1:9017\"}", get("/getteosurl", null));
        assertEquals("http://127.0.0.1:9017", PreferenceManager.getDefaultSharedPreferences(app).getString("prefTeosManageBaseURL", null));
        assertEquals("400 {\"result\":false,\"message\":\"No URL provided\"}", get("/setteosurl", token));
    }

    @Test
    public void locationAndChannelsFromManagerApp() throws Exception {
        awaitManagerUrl();
        assertEquals("200 {\"result\":true,\"message\":\"Meeting room 1\"}", get("/devicelocation?ip=127.0.0.1", null));

        // An unknown device gets all channels through the older path; the list is then cached.
        String all = get("/getiptvchannels?ip=10.9.9.9", null);
        assertTrue(all, all.startsWith("200 {\"result\":true,\"message\":\"[{\\\"id\\\":1,") && all.contains("Sports") && all.contains("Music"));
        File cache = new File(app.getFilesDir(), "IptvChannelsList.json");
        await(() -> read(cache).contains("Sports"));
        // A known device first gets the cached list, then the cache is refreshed with its own channels.
        assertEquals(all, get("/getiptvchannels?ip=127.0.0.1", null));
        await(() -> read(cache).contains("Music") && !read(cache).contains("Sports"));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void iptvStartAndStop() throws Exception {
        awaitManagerUrl();
        assertEquals("400 {\"result\":false,\"message\":\"Invalid template choice\"}", get("/app/iptv?ip=10.0.0.12&template=mosaic&channel1=1", null));
        assertTrue(get("/app/iptv?ip=10.0.0.12&template=sidebyside&channel1=1", null).startsWith("400 {\"result\":false,\"message\":\"Template requires second"));
        assertTrue(get("/app/iptv?ip=10.0.0.12&channel1=1", null).startsWith("400 {\"result\":false,\"message\":\"No device IP"));
        assertTrue(manager.iptv.isEmpty());

        assertEquals("200 {\"result\":true,\"message\":\"\"}", get("/app/iptv?ip=10.0.0.12&template=pictureinpicture&channel1=1&channel2=3", null));
        await(() -> "pictureinpicture 1 3".equals(manager.iptv.get("10.0.0.12")));
        assertEquals("200 {\"result\":true,\"message\":\"\"}", get("/app/stopiptv?ip=10.0.0.12&forceUpdate=true", null));
        await(() -> manager.iptv.isEmpty());
    }

    @Test
    public void connectLogFilteredByDate() throws Exception {
        Files.write(new File(app.getFilesDir(), "castlog.txt").toPath(),
                "1700000000 10.0.0.5 Started\n1700000100 10.0.0.5 Stopped\n1700000200 10.0.0.6 TimedOut\n1700000300 10.0.0.6\n".getBytes());
        String all = get("/getconnectlog", null);
        assertTrue(all, all.startsWith("200 {\"result\":true,\"message\":[{\"date\":\"2023-11-14T22:13:20Z\",\"client\":\"10.0.0.5\",\"status\":\"started\"},"));
        assertTrue(all, all.endsWith("{\"date\":\"2023-11-14T22:16:40Z\",\"client\":\"10.0.0.6\",\"status\":\"timedout\"}]}"));
        assertEquals("200 {\"result\":true,\"message\":[{\"date\":\"2023-11-14T22:15:00Z\",\"client\":\"10.0.0.5\",\"status\":\"stopped\"}]}",
                get("/getconnectlog?start=2023-11-14T22:14:00Z&end=2023-11-14T22:16:00Z", null));
        assertEquals("400 {\"result\":false,\"message\":\"Invalid date\"}", get("/getconnectlog?start=yesterday", null));
    }

    @Test
    public void controlPanelServed() throws Exception {
        String page = get("/remotecontrol/index.html", null);
        assertTrue(page.startsWith("200 <!DOCTYPE html>") && page.contains("/gettoken?pin="));
        assertTrue(contentType, contentType.startsWith("text/html"));
        assertTrue(get("/remotecontrol/none.html", null).startsWith("404"));
    }
}
