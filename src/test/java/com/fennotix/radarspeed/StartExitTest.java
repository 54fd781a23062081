/*
 * Tests start-up, start on boot and leaving the app. A config file in a temporary folder is
 * pointed to through RadarConfig.configFileName. Boot start is driven by sending
 * ACTION_BOOT_COMPLETED with the auto_boot preference set or left unset. Leaving the app is
 * checked through the back and home keys and by destroying the screen. NoExit turns the app's
 * System.exit into an exception, and reset() restores the static config after each test.
 */
package com.fennotix.radarspeed;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fennotix.common.RadarConfig;
import com.fennotix.launcher.AppLauncher;
import com.fennotix.launcher.NoExit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Start-up (config file, crash report), start on boot, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class StartExitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void noExit() {
        NoExit.install();
    }

    @After
    public void reset() throws Exception {
        // These static RadarConfig fields are set by config files and tests, so their defaults are
        // restored for later tests.
        RadarConfig.configFileName = "radar_config";
        RadarConfig.showTitle = 1;
        RadarConfig.comPort = "/dev/ttyS4";
        RadarConfig.autoBoot = 0;
        RadarConfig.backKeepsRunning = 0;
        TestState.speedScreen();
    }

    /** Puts the lines in the config file that RadarConfig.loadConfig reads ("/etc/" + name). */
    private void configFile(String lines) throws Exception {
        File file = folder.newFile("radar_config");
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        // loadConfig prefixes "/etc/", so a temp file at /tmp/junit1/radar_config becomes
        // "/etc/../tmp/junit1/radar_config", which resolves to the temp file.
        RadarConfig.configFileName = ".." + file.getAbsolutePath();
    }

    private static Activity start() throws Exception {
        Activity activity = AppLauncher.launch();
        TestState.skipTitleWait();
        return activity;
    }

    private static void pressBack(Activity activity) {
        // Both key-down and key-up are sent so that the activity sees one complete back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it counts only while still showing;
        // callers test for null to mean that no dialog is open.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static Intent bootCompleted(int autoBoot) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A negative value leaves auto_boot unsaved, which tests the case where the choice was
        // never made; commit() writes synchronously, so the receiver reads the new value.
        if (autoBoot >= 0) {
            app.getSharedPreferences("radar_status_pref", Context.MODE_PRIVATE).edit().putInt("auto_boot", autoBoot).commit();
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppLauncher.run(50);
        // Each call takes the next recorded start intent, so the result is null when this boot
        // started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void configFileIsReadBeforeTheScreensAreBuilt() throws Exception {
        // SHOWTITLE:0 hides the title and the weather button, and COM sets the device shown on the
        // settings screen; the assertions pass only if these are read before the views are built.
        configFile("SHOWTITLE:0\nCOM:/dev/ttyS1\n");
        Activity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.titleContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.guide_weather_img).getVisibility());
        assertEquals("/dev/ttyS1", TestState.text(activity, R.id.prefer_device_result));
    }

    @Test
    public void uncaughtExceptionWritesTheCrashReport() throws Exception {
        start();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // Polls for at most 100 × 20 ms = 2 s and then goes on even if the thread never reached
        // TIMED_WAITING.
        for (int i = 0; i < 100 && thread.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(20); // the handler sleeps 5 s once the report is written
        }
        File[] reports = new File(Environment.getExternalStorageDirectory(), "AnAnErrLog").listFiles();
        // Exactly one report is expected, so a report left by another crash in the same directory
        // would fail this.
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("anan_crash-\\d+-\\d+\\.cr"));
        Properties report = new Properties();
        try (FileInputStream in = new FileInputStream(reports[0])) {
            report.load(in);
        }
        // The key is spelled "EXEPTION" as the report writes it.
        assertEquals("boom", report.getProperty("EXEPTION"));
        assertTrue(report.getProperty("STACK_TRACE").startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(BuildConfig.VERSION_NAME, report.getProperty("versionName"));
    }

    @Test
    public void bootCompletedStartsTheAppWhenAutoBootIsOn() throws Exception {
        Intent started = bootCompleted(1);
        assertEquals(RadarActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a broadcast receiver has no task to join, which is why the
        // new-task flag is required.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(bootCompleted(0));
    }

    @Test
    public void bootWithAutoBootNeverSavedFollowsTheConfigFile() throws Exception {
        // With no saved preference and no config file, boot starts nothing.
        assertNull(bootCompleted(-1));
        configFile("AUTOBOOT:1\n");
        // The preference is still unsaved, so AUTOBOOT:1 from the config file decides; the next
        // call saves 0, which then wins over the config.
        assertNotNull(bootCompleted(-1));
        assertNull(bootCompleted(0));
    }

    @Test
    public void backKeyOnTheSpeedScreenAsksToExitOrGoToBackground() throws Exception {
        Activity activity = start();
        pressBack(activity);
        Dialog dialog = shownDialog();
        assertEquals("退出电子狗，还是转到后台继续运行？",
                ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        // The cancel button means "background": the task moves back and the activity keeps
        // running.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        // A fresh launch, because the first activity is still in the background.
        activity = start();
        pressBack(activity);
        shownDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedScreenStopsItsRoadRefreshAndClock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests before the screen is built.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityController<RadarActivity> screen = Robolectric.buildActivity(RadarActivity.class).setup();
        TestState.skipTitleWait();
        // The fragment tag and the private field names below are read by reflection, so renaming
        // any of them in the app breaks this test.
        Object alerts = screen.get().getSupportFragmentManager().findFragmentByTag("service");
        Object title = screen.get().getSupportFragmentManager().findFragmentById(R.id.titleContent);
        Handler alertHandler = ReflectionHelpers.getField(alerts, "handler");
        Runnable refresh = ReflectionHelpers.getField(alerts, "refreshRunnable");
        Handler titleHandler = ReflectionHelpers.getField(title, "handler");
        Runnable clock = ReflectionHelpers.getField(title, "clockTask");
        // The road refresh is posted some time after setup, so it is waited for, while the clock
        // task is already posted.
        TestState.waitFor("road refresh", () -> alertHandler.hasCallbacks(refresh));
        assertTrue(titleHandler.hasCallbacks(clock));
        try {
            screen.pause().stop().destroy();
            // Reached only if destroy() returned normally, which would mean the exit never
            // happened.
            fail("the app ends itself when its screen is closed");
        } catch (SecurityException exit) {
            // NoExit refuses the System.exit that ends onDestroy
        }
        // These checks pass only if onDestroy removed both callbacks before calling System.exit.
        assertFalse(alertHandler.hasCallbacks(refresh));
        assertFalse(titleHandler.hasCallbacks(clock));
    }

    @Test
    public void homeButtonAsksBackReturnsToSpeedAndLastStateOneGoesToBackground() throws Exception {
        Activity activity = start();
        // Besides the back key, the title's home button opens the same exit dialog.
        activity.findViewById(R.id.title_home_img).performClick();
        assertNotNull(shownDialog());
        shownDialog().dismiss();

        activity.findViewById(R.id.guide_setting_img).performClick();
        // Back from the settings screen returns to the speed screen without opening a dialog.
        pressBack(activity);
        assertNull(shownDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedContent).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.preferenceContent).getVisibility());
        activity.findViewById(R.id.guide_weather_img).performClick();
        pressBack(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speedContent).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.weatherContent).getVisibility());

        // With backKeepsRunning set, back on the speed screen goes straight to the background and
        // opens no dialog.
        RadarConfig.backKeepsRunning = 1;
        pressBack(activity);
        assertNull(shownDialog());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
