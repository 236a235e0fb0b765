package com.galletor.webviewtest;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ixveza.teoscontrol.ApiRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import standins.BraviaTv;
import standins.LicenceService;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    static final long DAY = 24L * 60 * 60 * 1000;
    static final String REFUSED = "No valid TEOS Connect license";
    Application app;
    ShadowApplication host;
    SharedPreferences prefs;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        GlobalVars.ReadGlobalVarsFromSharedPreferences(app);
        new File(Environment.getExternalStorageDirectory(), "teosconnect/teosconnect").delete();
    }

    /** Runs posted work (AsyncTask results among it) until the condition holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    String nextActivity() {
        Intent i = host.getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    void startDemo() {
        host.grantPermissions(WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(InsertLicense.class).setup().get().findViewById(R.id.demoButton).performClick();
    }

    @Test
    public void bootStartsServiceAndWelcomepageOnlyWhenSet() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertNull(nextActivity());

        prefs.edit().putBoolean("prefShowWelcomepage", true).putString("prefLogicalName", "Hall 2").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getNextStartedService());
        Intent page = host.getNextStartedActivity();
        assertEquals(Welcomepage.class.getName(), page.getComponent().getClassName());
        Welcomepage w = Robolectric.buildActivity(Welcomepage.class, page).setup().get();
        assertEquals("Hall 2", ((TextView) w.findViewById(R.id.logicalNameText)).getText().toString());
    }

    @Test
    public void launcherShowsPinInFontAndRefusalOpensInsertLicense() throws Exception {
        LicenceService service = LicenceService.start(9031);
        try {
            CodeVerification a = Robolectric.buildActivity(CodeVerification.class).setup().get();
            TextView pin = a.findViewById(R.id.codeText);
            assertTrue(pin.getText().toString().matches("\\d{4}"));
            assertEquals(prefs.getString("prefPIN", ""), pin.getText().toString());
            assertEquals("Fonts/UnicaOne-Regular.ttf", shadowOf(pin.getTypeface()).getFontDescription().getFamilyName());
            assertEquals(BackgroundService.class.getName(), host.getNextStartedService().getComponent().getClassName());
            await(a::isFinishing);
            assertEquals(InsertLicense.class.getName(), nextActivity());
        } finally {
            service.close();
        }
    }

    @Test
    public void launcherOpensWelcomepageWhenSetButNotForTheService() {
        startDemo();
        prefs.edit().putBoolean("prefShowWelcomepage", true).commit();
        host.clearNextStartedActivities();
        assertTrue(Robolectric.buildActivity(CodeVerification.class).setup().get().isFinishing());
        assertEquals(Welcomepage.class.getName(), nextActivity());
        Intent fromService = new Intent(app, CodeVerification.class).putExtra("caller", "BackgroundService");
        assertFalse(Robolectric.buildActivity(CodeVerification.class, fromService).setup().get().isFinishing());
        assertNull(nextActivity());
    }

    @Test
    public void keys971And972OpenLicenceAndDongleScreens() {
        int[] last = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2};
        String[] opened = {InsertLicense.class.getName(), DongleConfigurationActivity.class.getName()};
        startDemo(); // no licence check runs in the background
        for (int i = 0; i < 2; i++) {
            CodeVerification a = Robolectric.buildActivity(CodeVerification.class).setup().get();
            host.clearNextStartedActivities();
            for (int key : new int[]{KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_7, last[i]})
                assertTrue(a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertEquals(opened[i], nextActivity());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void saveFlagsEmptyFieldsAndShowsRefusalOrConnectionError() throws Exception {
        InsertLicense a = Robolectric.buildActivity(InsertLicense.class).setup().get();
        TextView code = a.findViewById(R.id.licensecode), name = a.findViewById(R.id.logicalName);
        a.findViewById(R.id.saveButton).performClick();
        assertNotNull(code.getError());
        assertNotNull(name.getError());

        code.setText("ABCD-1234");
        name.setText("Hall 2");
        LicenceService service = LicenceService.start(9031);
        try {
            a.findViewById(R.id.saveButton).performClick();
            await(() -> "Incorrect licensecode or already in use.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            service.close();
        }
        assertFalse(prefs.contains("prefLicensecode"));
        assertEquals("Hall 2", prefs.getString("prefLogicalName", ""));
        assertFalse(a.isFinishing());
        assertFalse(LicenseCheck.licenseIsValid());

        a.findViewById(R.id.saveButton).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Error checking license"));
    }

    @Test
    public void demoAsksPermissionRunsFifteenDaysAndOnlyOnce() {
        InsertLicense a = Robolectric.buildActivity(InsertLicense.class).setup().get();
        a.findViewById(R.id.demoButton).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertFalse(a.isFinishing());

        host.grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.isFinishing());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "teosconnect/teosconnect").exists());
        GlobalVars.ReadGlobalVarsFromSharedPreferences(app);
        assertEquals(1, GlobalVars.Receiver.DemosUsed);
        assertEquals(15 * DAY, GlobalVars.Receiver.DemoModeDuration);
        assertTrue(LicenseCheck.licenseIsValid());

        // Refused again, also after the settings are cleared: the marker file stays.
        for (int i = 0; i < 2; i++) {
            InsertLicense b = Robolectric.buildActivity(InsertLicense.class).setup().get();
            b.findViewById(R.id.demoButton).performClick();
            assertFalse(b.isFinishing());
            assertEquals("Your demo has expired. Please purchase a license to continue using TEOS Connect.", ShadowToast.getTextOfLatestToast());
            prefs.edit().clear().commit();
            GlobalVars.ReadGlobalVarsFromSharedPreferences(app);
        }
    }

    @Test
    public void welcomepageCheckboxIsSavedAndReadBack() {
        InsertLicense a = Robolectric.buildActivity(InsertLicense.class).setup().get();
        a.findViewById(R.id.checkboxShowWelcomepage).performClick();
        GlobalVars.Receiver.ShowWelcomepage = false;
        GlobalVars.ReadGlobalVarsFromSharedPreferences(app);
        assertTrue(GlobalVars.Receiver.ShowWelcomepage);
    }

    @Test
    public void onBraviaTheTvSystemInfoIsAskedForModelAndSerial() throws Exception {
        ShadowBuild.setModel("KD-55XH9505 BRAVIA");
        app.onCreate();
        InsertLicense a = Robolectric.buildActivity(InsertLicense.class).setup().get();
        ((TextView) a.findViewById(R.id.licensecode)).setText("ABCD-1234");
        a.findViewById(R.id.saveButton).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed reading TV serialnr"));

        // With the TV answering, its model and serial go to the licence service, which refuses.
        BraviaTv tv = BraviaTv.start(0, 80);
        LicenceService service = LicenceService.start(9031);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            a.findViewById(R.id.saveButton).performClick();
            await(() -> ShadowToast.getTextOfLatestToast().equals("Incorrect licensecode or already in use."));
        } finally {
            System.setOut(out);
            service.close();
            tv.close();
        }
        assertTrue(log.toString(), log.toString().contains("CheckLicense_v3 licensecode=ABCD-1234 receiverModel=KD-55X85J BRAVIA receiverSerialNr=4012345"));
    }

    @Test
    public void deviceCommandsNeedLicenceOrRunningDemo() {
        assertTrue(new String(ApiRequest.Process("volume/up", app)).contains(REFUSED));
        startDemo();
        assertFalse(new String(ApiRequest.Process("volume/up", app)).contains(REFUSED));
        GlobalVars.Receiver.DemoModeStarted -= 15 * DAY + 60000;
        assertTrue(LicenseCheck.Demo.isExpired());
        assertTrue(new String(ApiRequest.Process("volume/up", app)).contains(REFUSED));
    }

    @Test
    public void demoDaysGrantedByServiceAreSavedEvenWhenScreenIsGone() {
        GlobalVars.Receiver.LicenseCode = "ABCD-1234";
        new LicenseCheck.CheckLicense(app, new WeakReference<Activity>(null)).onPostExecute("30days valid");
        assertEquals(30 * DAY, prefs.getLong("prefDemoModeDuration", 0));
        assertEquals(1, prefs.getInt("prefDemosUsed", 0));
        assertFalse(LicenseCheck.hasLicense());
        assertTrue(LicenseCheck.licenseIsValid());
        assertFalse(LicenseCheck.Demo.canStart());
    }
}
