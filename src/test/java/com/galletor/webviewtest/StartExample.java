/*
 * Starts the app with Robolectric as its host: registers the device's H.264 and AAC decoders, sends
 * BOOT_COMPLETED (BootReceiver is the real start), creates each service and activity the app asks
 * Android to start (another app's screen gets one line naming it), destroys the activities that
 * finish, and keeps the main looper running for start.seconds. As the screen, it prints the texts of
 * each activity it shows and each toast; as the device's user, it has granted the app's permissions
 * and clicks the views named in start.click (ids, comma-separated) when a screen shows them.
 * start.model sets Build.MODEL. Not part of the plain test run:
 *   mvn -B test -Dtest=StartExample -Dstart.seconds=600 [-Dstart.click=demoButton] [-Dstart.model=BRAVIA]
 */
package com.galletor.webviewtest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * The device's software decoders, as MediaCodecList lists them: H.264 passes each input buffer
     * on as a frame, AAC makes 1024 silent samples of each frame.
     */
    static void addDecoders() {
        addH264Decoder("OMX.google.h264.decoder", (in, out) -> out.put(in));
        addDecoder("OMX.google.aac.decoder", capabilities(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8),
                CodecProfileLevel.AACObjectLC).build(), new ShadowMediaCodec.CodecConfig.Codec() {
            int channels;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (in.hasRemaining())
                    out.put(new byte[1024 * 2 * channels]);
                in.position(in.limit());
            }
        });
    }

    static void addH264Decoder(String name, ShadowMediaCodec.CodecConfig.Codec codec) {
        addDecoder(name, capabilities(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build(), codec);
    }

    private static MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities(MediaFormat format, int... profiles) {
        CodecProfileLevel[] profileLevels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            profileLevels[i] = new CodecProfileLevel();
            profileLevels[i].profile = profiles[i];
            profileLevels[i].level = CodecProfileLevel.AVCLevel51;
        }
        return MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setProfileLevels(profileLevels);
    }

    private static void addDecoder(String name, CodecCapabilities capabilities, ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsSoftwareOnly(true).setCapabilities(capabilities).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        List<ActivityController<Activity>> running = new ArrayList<>();

        addDecoders();
        if (System.getProperty("start.model") != null) {
            ShadowBuild.setModel(System.getProperty("start.model"));
            app.onCreate();
        }
        host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        String[] clicks = System.getProperty("start.click", "").split(",");
        int toastsShown = 0;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 600) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            while ((intent = host.getNextStartedService()) != null) {
                Class<Service> service = (Class<Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
            while ((intent = host.getNextStartedActivity()) != null) {
                if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("Started another app: " + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getAction() + " " + intent.getCategories()));
                    continue;
                }
                Class<Activity> activity = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<Activity> controller = Robolectric.buildActivity(activity, intent).setup();
                running.add(controller);
                StringBuilder texts = new StringBuilder("Showing " + activity.getSimpleName());
                print(controller.get().getWindow().getDecorView(), texts);
                System.out.println(texts);
                for (String click : clicks) {
                    View view = controller.get().findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName()));
                    if (view != null)
                        view.performClick();
                }
            }
            if (host.getShownToasts().size() > toastsShown) {
                toastsShown = host.getShownToasts().size();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (ActivityController<Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    System.out.println("Closing " + controller.get().getClass().getSimpleName());
                    controller.pause().stop().destroy();
                    running.remove(controller);
                }
            }
            Thread.sleep(50);
        }
    }

    private static void print(View view, StringBuilder texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), texts);
    }
}
