package com.galletor.webviewtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.CastSender;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> signals = new ArrayList<>();
    private final List<ActivityController<Activity>> running = new ArrayList<>();
    private final List<CastSender> senders = new ArrayList<>();
    private ServerSocket manager;
    private ServiceController<BackgroundService> service;

    @Before
    public void setUp() throws Exception {
        GlobalVars.Receiver.LicenseCode = "";
        GlobalVars.Receiver.DemosUsed = 0;
        GlobalVars.Receiver.DemoModeStarted = 0;
        MainActivity.CastStarted = false;
        for (Cast cast : MainActivity.casts)
            cast.usesSoftwareRenderer = false;
        MediaCodecUtil.clearDecoderInfoCache();
        StartExample.addDecoders();
        manager = new ServerSocket(9015);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = manager.accept()) {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        synchronized (signals) {
                            if (!"GetTeosBaseUrl".equals(line))
                                signals.add(line);
                        }
                    }
                }
            } catch (Exception closed) {
            }
        }).start();
        service = Robolectric.buildService(BackgroundService.class).create();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(InsertLicense.class).setup().get().ActivateDemoMode(null);
        BackgroundService.generateAndStorePIN(app);
    }

    @After
    public void tearDown() throws Exception {
        for (CastSender sender : senders)
            sender.close();
        waitFor(() -> MainActivity.getNrOfCasts() == 0);
        service.destroy();
        manager.close();
    }

    private CastSender send(String pin, boolean stall) throws Exception {
        CastSender sender = CastSender.start(pin, "127.0.0.1", stall);
        senders.add(sender);
        return sender;
    }

    /** Runs the host: starts the activities the app asks for and lets the clock go on. */
    @SuppressWarnings("unchecked")
    private void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null)
                running.add(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
            for (ActivityController<Activity> controller : new ArrayList<>(running))
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    running.remove(controller);
                }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private List<CastLogEntry.CastEventType> castlog() {
        List<CastLogEntry.CastEventType> types = new ArrayList<>();
        for (CastLogEntry entry : new CastLogger(app).getEvents())
            types.add(entry.type);
        return types;
    }

    @Test
    public void castPlaysAndStopsWhenTheSenderEnds() throws Exception {
        String pin = GlobalVars.Receiver.PIN;
        send(pin, false);
        Cast cast = MainActivity.casts[0];
        waitFor(() -> cast.audioPlayer != null && cast.videoPlayer.getVideoDecoderCounters() != null
                && cast.videoPlayer.getVideoDecoderCounters().skippedOutputBufferCount > 0);
        assertEquals("{127.0.0.1, 320x240}", cast.toString());
        assertNotEquals(pin, GlobalVars.Receiver.PIN);
        waitFor(() -> MainActivity.getNrOfCasts() == 0);
        assertEquals("[Started, Stopped]", castlog().toString());
        waitFor(() -> signals.size() == 2);
        assertEquals("[TeosConnectActive true, TeosConnectActive false]", signals.toString());
    }

    @Test
    public void decoderErrorSwitchesTheCastToTheSoftwareDecoder() throws Exception {
        ShadowMediaCodecList.reset();
        StartExample.addH264Decoder("OMX.vendor.h264.decoder", new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("hardware decoder broken");
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }
        });
        StartExample.addDecoders();
        send(GlobalVars.Receiver.PIN, true);
        Cast cast = MainActivity.casts[0];
        waitFor(() -> cast.usesSoftwareRenderer && cast.videoPlayer.getVideoDecoderCounters() != null
                && cast.videoPlayer.getVideoDecoderCounters().skippedOutputBufferCount > 0);
    }

    @Test
    public void inputEndingWhileNoOutputIsConnectedEndsTheForwarder() throws Exception {
        PipedOutputStream sender = new PipedOutputStream();
        InputStreamForwarder forwarder = new InputStreamForwarder(new PipedInputStream(sender));
        forwarder.connect().close(); // The player let go of its end, so the next write breaks the output.
        sender.write(new byte[100]);
        waitFor(forwarder::canConnect);
        sender.close();
        waitFor(() -> !forwarder.canConnect());
    }

    @Test
    public void stalledCastTimesOut() throws Exception {
        send(GlobalVars.Receiver.PIN, true);
        waitFor(() -> MainActivity.getNrOfCasts() == 1);
        waitFor(() -> MainActivity.getNrOfCasts() == 0);
        assertEquals("[Started, TimedOut]", castlog().toString());
    }

    @Test
    public void castsWithoutLicenceOrWithWrongPinOrBeyondMaxCastsAreRefused() throws Exception {
        long demoStarted = GlobalVars.Receiver.DemoModeStarted;
        setDemoStarted(demoStarted - GlobalVars.Receiver.DemoModeDuration - 1);
        CastSender sender = send(GlobalVars.Receiver.PIN, false);
        waitFor(() -> sender.closedByReceiver);
        setDemoStarted(demoStarted);
        CastSender wrongPin = send("0000" + GlobalVars.Receiver.PIN, false);
        waitFor(() -> wrongPin.closedByReceiver && "Invalid PIN entered.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, MainActivity.getNrOfCasts());
        for (int i = 1; i <= MainActivity.maxCasts; i++) {
            send(GlobalVars.Receiver.PIN, true);
            int nrOfCasts = i;
            waitFor(() -> MainActivity.getNrOfCasts() == nrOfCasts);
        }
        CastSender beyond = send(GlobalVars.Receiver.PIN, true);
        waitFor(() -> beyond.closedByReceiver);
        assertEquals("New connection not possible. Maximum number of casts reached.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Started, Started]", castlog().toString());
    }

    private void setDemoStarted(long time) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("prefDemoModeStarted", time).commit();
        GlobalVars.ReadGlobalVarsFromSharedPreferences(app);
    }
}
