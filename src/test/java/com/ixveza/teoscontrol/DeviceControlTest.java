package com.ixveza.teoscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManagerGlobal;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.galletor.webviewtest.GlobalVars;
import com.galletor.webviewtest.InsertLicense;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standins.BraviaTv;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceControlTest.KeyRecorder.class)
public class DeviceControlTest {
    /** Records the key events that Instrumentation injects: key code when down, minus key code when up. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class KeyRecorder extends ShadowInputManagerGlobal {
        static final List<Integer> keys = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            KeyEvent key = (KeyEvent) event;
            keys.add(key.getAction() == KeyEvent.ACTION_DOWN ? key.getKeyCode() : -key.getKeyCode());
            return true;
        }
    }

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"volumeControllerInstance", "powerControllerInstance", "buttonControllerInstance", "appControllerInstance", "inputControllerInstance"})
            clear(Controllers.class, name);
        clear(AndroidController.class, "instance");
        clear(BraviaIPController.class, "instance");
        KeyRecorder.keys.clear();
        // A fresh device: no demo used yet; the demo starts through the licence screen
        GlobalVars.ReadGlobalVarsFromSharedPreferences(app);
        new File(Environment.getExternalStorageDirectory(), "teosconnect/teosconnect").delete();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(InsertLicense.class).setup().get().ActivateDemoMode(null);
    }

    static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    String api(String command) {
        return new String(ApiRequest.Process(command, app), StandardCharsets.UTF_8);
    }

    static String ok(String message) {
        return "{\"result\": true, \"message\": \"" + message + "\"}";
    }

    static String failed(String message) {
        return "{\"result\": false, \"message\": \"" + message + "\"}";
    }

    @Test
    public void androidInfoVolumeAndPower() {
        ShadowBuild.setModel("TV box X1");
        GlobalVars.Receiver.LogicalName = "Hall";
        GlobalVars.Receiver.Location = "Ground floor";
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(api("system/info").startsWith("{\"result\": true, \"model\": \"TV box X1\", \"serial\": "));
        assertTrue(api("system/info").endsWith("\"powerstate\": \"true\", \"AppVersion\": \"1.0\"}"));
        assertEquals(ok("TV box X1"), api("model/get"));
        assertEquals(ok("Hall"), api("devicename"));
        assertEquals(ok("Ground floor"), api("devicelocation"));
        assertEquals(ok("5"), api("devicevolume"));
        assertEquals(ok(""), api("volume/up"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(ok(""), api("volume/down"));
        assertEquals(ok(""), api("volume/down"));
        assertEquals(ok("4"), api("devicevolume"));
        assertEquals(ok(""), api("volume/set/7"));
        assertEquals(ok("7"), api("devicevolume"));
        assertTrue(api("volume/set").startsWith("{\"result\": false, "));
        assertEquals(ok("muted"), api("volume/togglemute"));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(ok("unmuted"), api("volume/togglemute"));
        assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));

        assertEquals(ok("true"), api("power/state"));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals(ok("false"), api("power/state"));
    }

    @Test
    public void androidButtonsAndPowerKeys() throws Exception {
        ShadowBuild.setModel("TV box X1");
        String[] buttons = {"left", "right", "up", "down", "back", "enter", "red", "green", "yellow", "blue", "channel_up", "channel_down"};
        int injected = 0;
        for (String button : buttons) {
            assertEquals(ok(""), api("button/" + button));
            awaitKeys(injected += 2);
        }
        for (String power : new String[]{"off", "on"}) {
            assertEquals(ok(""), api("power/" + power));
            awaitKeys(injected += 2);
        }
        List<Integer> expected = new ArrayList<>();
        int[] codes = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE,
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_SLEEP, KeyEvent.KEYCODE_WAKEUP};
        for (int code : codes) {
            expected.add(code); // down, then up
            expected.add(-code);
        }
        assertEquals(expected, KeyRecorder.keys);

        assertEquals(ok(""), api("button/home"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void androidApps() {
        ShadowBuild.setModel("TV box X1");
        install("com.example.player");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.player", "com.example.player.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        assertEquals(ok("com.example.player"), api("currentstate/get"));
        assertEquals(ok(""), api("app/stop"));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.example.player", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());

        api("app/start/com.example.player");
        shadowOf(app).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("com.example.player.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    public static void install(String packageName) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, launcher);
    }

    @Test
    public void braviaControlsTheTv() throws Exception {
        ShadowBuild.setModel("KD-55X85J BRAVIA");
        BraviaTv tv = BraviaTv.start(20060, 0);
        try {
            assertEquals(ok("10"), api("devicevolume"));
            assertEquals(ok(""), api("volume/up"));
            assertEquals(11, tv.volume);
            assertEquals(ok(""), api("volume/down"));
            assertEquals(ok(""), api("volume/down"));
            assertEquals(ok(""), api("volume/set/7"));
            assertEquals(ok("7"), api("devicevolume"));
            assertEquals(ok("muted"), api("volume/togglemute"));
            assertTrue(tv.muted);
            assertEquals(ok("unmuted"), api("volume/togglemute"));
            assertEquals(ok(""), api("power/off"));
            assertEquals(ok("false"), api("power/state"));
            assertEquals(ok(""), api("power/on"));
            assertTrue(tv.power);
            String[][] buttons = {{"home", "6"}, {"left", "12"}, {"right", "11"}, {"up", "9"}, {"down", "10"}, {"back", "8"}, {"enter", "13"},
                    {"red", "14"}, {"green", "15"}, {"yellow", "16"}, {"blue", "17"}, {"channel_up", "33"}, {"channel_down", "34"}};
            for (String[] button : buttons) {
                assertEquals(ok(""), api("button/" + button[0]));
                assertEquals(button[0], String.format("%016d", Integer.parseInt(button[1])), tv.lastIrcc);
            }
            String[][] inputs = {{"hdmi1", "1", "1"}, {"hdmi2", "1", "2"}, {"hdmi3", "1", "3"}, {"av1", "3", "1"}, {"av2", "4", "1"}, {"hdmi4", "1", "4"}};
            for (String[] input : inputs) {
                assertEquals(ok(""), api("input/" + input[0]));
                assertEquals(input[0], input[1] + " " + input[2], tv.inputType + " " + tv.inputPort);
            }
            assertEquals(ok("HDMI 4"), api("input/current"));
            api("input/av1");
            assertEquals(ok("AV 1"), api("input/current"));
        } finally {
            tv.close();
        }
        // A TV that closes the connection partway through its reply.
        try (ServerSocket cutShort = new ServerSocket(20060)) {
            new Thread(() -> {
                try (Socket socket = cutShort.accept()) {
                    socket.getInputStream().read(new byte[24]);
                    socket.getOutputStream().write("*SAVOLU00000000000".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            assertEquals(failed("An error occurred"), api("devicevolume"));
        }
        for (String command : new String[]{"devicevolume", "volume/up", "volume/set/7", "power/state", "button/left", "input/hdmi2"})
            assertEquals(command, failed("An error occurred"), api(command));
        assertEquals(ok("An error occurred"), api("input/current"));
    }

    @Test
    public void rebootOnlyOnItsModels() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        String[] models = {"TV box X1", "APPC-10DSQ", "TEP-TX5", "KD-55X85J BRAVIA"};
        int[] reboots = {0, 1, 2, 2};
        for (int i = 0; i < models.length; i++) {
            ShadowBuild.setModel(models[i]);
            assertEquals(ok(""), api("reboot"));
            assertEquals(models[i], reboots[i], shadowOf(power).getTimesRebooted());
        }
    }

    void awaitKeys(int count) throws InterruptedException {
        for (int i = 0; i < 250 && KeyRecorder.keys.size() < count; i++)
            Thread.sleep(20);
    }
}
