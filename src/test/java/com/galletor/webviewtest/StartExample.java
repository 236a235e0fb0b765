/*
 * Starts the app with Robolectric as its host: sends BOOT_COMPLETED (BootReceiver is the real start),
 * creates each service and activity the app asks Android to start, destroys the activities that
 * finish, and keeps the main looper running for start.seconds. Not part of the plain test run:
 *   mvn -B test -Dtest=StartExample -Dstart.seconds=600
 */
package com.galletor.webviewtest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        List<ActivityController<Activity>> running = new ArrayList<>();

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
                Class<Activity> activity = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("Starting " + activity.getSimpleName());
                running.add(Robolectric.buildActivity(activity, intent).setup());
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
}
