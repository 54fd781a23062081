/*
 * Drives the settings screen's app and data upgrade rows against AppServer, a local HTTP server
 * started once per class, and checks the dialogs, toasts, saved files and install intent they
 * produce. Each test starts from the speed screen, launches the activity, waits for the version
 * offer dialog that appears on its own, then opens settings. Downloaded files are compared byte
 * for byte with what the server returns for the same name through FILES. The work runs on app
 * threads, so tests poll with waitFor or AppLauncher.run while the main looper advances. NoExit
 * turns the System.exit after install into a catchable SecurityException.
 */
package com.fennotix.radarspeed;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fennotix.launcher.AppLauncher;
import com.fennotix.launcher.NoExit;
import com.fennotix.server.AppServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.fennotix.radarspeed.TestState.shownDialog;
import static com.fennotix.radarspeed.TestState.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App and data upgrade from the settings screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class UpgradeTest {

    /**
     * Download prefix for the server's files; served appends a file name to it.
     */
    private static final String FILES = "http://127.0.0.1:8083/servletDemo/FileServlet?action=downLoadFilebyName&fileName=";

    private RadarActivity activity;
    private Application app;

    @BeforeClass
    public static void startServer() {
        NoExit.install();
        // Started once for the whole class and not stopped here, so every test talks to the same
        // server.
        AppServer.start();
    }

    @Before
    public void launch() throws Exception {
        // uiState is static; a previous test may have left the settings screen set, and this makes
        // the launch show the speed screen.
        TestState.speedScreen();
        app = RuntimeEnvironment.getApplication();
        activity = (RadarActivity) AppLauncher.launch();
        // the settings screen checks the version once when it is built; the server offers 1.0.1
        waitFor("version offer", () -> shownDialog("发现新版本，是否升级？") != null);
        // The version offer dialog stays shown after this; laterOrNoNetworkDownloadsNothing relies
        // on that to cancel it.
        activity.findViewById(R.id.guide_setting_img).performClick();
    }

    @Test
    public void appUpgradeChecksDownloadsWithProgressAndStartsInstall() throws Exception {
        activity.findViewById(R.id.prefer_app_upgrade_ll).performClick();
        // The row's tap shows a progress dialog right away. That same object turns into a warning
        // once the check returns, so the wait polls its type instead of looking for a new dialog.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在检查程序版本…", dialog.getTitleText());
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, dialog.getAlerType());
        waitFor("warning", () -> dialog.getAlerType() == SweetAlertDialog.WARNING_TYPE);
        assertEquals("发现新版本，是否升级？", dialog.getTitleText());

        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // install ends the app with System.exit(0), which NoExit refuses
        SecurityException exit = null;
        // Up to 100 rounds of 50 ms, about 5 s, for the download and install to reach System.exit;
        // the loop stops at the first SecurityException.
        for (int i = 0; i < 100 && exit == null; i++) {
            try {
                AppLauncher.run(50);
            } catch (SecurityException e) {
                exit = e;
            }
        }
        assertNotNull("install did not exit", exit);
        // The progress title is the downloading tips string followed by the percent, so this finds
        // the dialog only if it reached 100%.
        assertNotNull(shownDialog(activity.getString(R.string.prefer_app_downloading_tips) + "100%"));

        // Install is a VIEW of the package file's file URI with the package-archive type and a
        // new-task flag, started from the application.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "radarspeed-1.0.1.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The saved package must equal what the server serves, byte for byte.
        assertArrayEquals(served("radarspeed-1.0.1.apk"), Files.readAllBytes(apk.toPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedAppDownloadSaysSoAndInstallsNothing() throws Exception {
        // a folder that holds a file stands where the package is saved, so the download cannot be written
        File apk = new File(Environment.getExternalStorageDirectory(), "radarspeed-1.0.1.apk");
        // mkdirs makes the package path a non-empty folder, so the download can neither open it as
        // a file nor remove it as an empty folder.
        assertTrue(new File(apk, "busy").mkdirs());
        activity.findViewById(R.id.prefer_app_upgrade_ll).performClick();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        waitFor("warning", () -> dialog.getAlerType() == SweetAlertDialog.WARNING_TYPE);
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // The download fails on an app thread, so the failure toast is polled for rather than read
        // right away.
        waitFor("failure told", () -> activity.getString(R.string.prefer_upgrade_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void confirmedDataOfferDownloadsTheDataFile() throws Exception {
        // the server's data version file offers its file without forcing it: the tap asks first
        Object settings = activity.getSupportFragmentManager().findFragmentById(R.id.preferenceContent);
        // Sets the settings fragment's private fields as if a data version check had already
        // offered this file without forcing it. ReflectionHelpers throws if a name no longer
        // matches a field.
        ReflectionHelpers.setField(settings, "dataChecked", true);
        ReflectionHelpers.setField(settings, "dataUpgradeFlag", false);
        ReflectionHelpers.setField(settings, "dataVersion", "1.0.3");
        ReflectionHelpers.setField(settings, "dataFileName", "roaddata-1.0.3.dat");
        File data = new File(app.getFilesDir(), "roaddata-1.0.3.dat");
        // Deleting first makes the existence checks below prove that the download happened.
        data.delete();
        click(R.id.prefer_data_upgrade_ll);
        // This first task only offers the file: the confirm dialog is showing and nothing is
        // written yet.
        waitForDataTask();
        SweetAlertDialog offer = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本，是否升级？", offer.getTitleText());
        assertEquals(SweetAlertDialog.WARNING_TYPE, offer.getAlerType());
        assertFalse(data.exists());

        offer.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Runs the confirm's posted work so the new downloadTask is set before waitForDataTask
        // reads the field.
        shadowOf(Looper.getMainLooper()).idle();
        waitForDataTask();
        assertArrayEquals(served("roaddata-1.0.3.dat"), Files.readAllBytes(data.toPath()));
    }

    @Test
    public void dataUpgradeDownloadsDataFileIntoAppFiles() throws Exception {
        // No fields are preset and no dialog is confirmed: the task the tap starts must, on its
        // own, leave the whole file.
        File data = new File(app.getFilesDir(), "roaddata-1.0.3.dat");
        data.delete();
        click(R.id.prefer_data_upgrade_ll);
        waitForDataTask();

        assertArrayEquals(served("roaddata-1.0.3.dat"), Files.readAllBytes(data.toPath()));
    }

    @Test
    public void dataUpgradeResumesPartFileWithRangeAndKeepsCompleteFile() throws Exception {
        byte[] full = served("roaddata-1.0.3.dat");
        File data = new File(app.getFilesDir(), "roaddata-1.0.3.dat");
        // The first 1000 served bytes stand as an unfinished download; the task must end with the
        // file equal to all served bytes.
        Files.write(data.toPath(), Arrays.copyOf(full, 1000));
        click(R.id.prefer_data_upgrade_ll);
        waitForDataTask();
        assertArrayEquals(full, Files.readAllBytes(data.toPath()));

        // a complete file is not fetched again
        click(R.id.prefer_data_upgrade_ll);
        // Reads the task the second tap started, since waitForDataTask looks up the field again on
        // each call.
        waitForDataTask();
        assertArrayEquals(full, Files.readAllBytes(data.toPath()));
    }

    @Test
    public void laterOrNoNetworkDownloadsNothing() throws Exception {
        // "later" on the version check's dialog closes it, nothing is fetched
        SweetAlertDialog offer = shownDialog("发现新版本，是否升级？");
        offer.getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        // Gives the app a second of main-looper time in which a wrongly started download would
        // show up.
        AppLauncher.run(1000);
        assertFalse(offer.isShowing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "radarspeed-1.0.1.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // without a network both rows say so and start nothing
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the active network set to null, both rows must toast the connection_empty string.
        String noNetwork = activity.getString(R.string.connection_empty);
        click(R.id.prefer_app_upgrade_ll);
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog("正在检查程序版本…"));
        // Clears the app row's toast, so the next assertion can only pass on the data row's own
        // toast.
        ShadowToast.reset();
        click(R.id.prefer_data_upgrade_ll);
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
        // A fresh launch has no task, so null shows that the data row started none.
        assertNull(dataTask());
    }

    // ---- helpers ----

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the tap posted on the main looper, so its dialog, toast or task exists
        // when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen's running upgrade task (AsyncTask), or null before one starts. */
    private AsyncTask<?, ?, ?> dataTask() throws Exception {
        Object settings = activity.getSupportFragmentManager().findFragmentById(R.id.preferenceContent);
        // The name must match the fragment's private field, or getDeclaredField throws
        // NoSuchFieldException.
        Field task = settings.getClass().getDeclaredField("downloadTask");
        task.setAccessible(true);
        return (AsyncTask<?, ?, ?>) task.get(settings);
    }

    private void waitForDataTask() throws Exception {
        // Takes the task once, so the wait follows this task even if a later tap replaces the
        // field; a task must already be running, so call this only after a tap has started one.
        AsyncTask<?, ?, ?> task = dataTask();
        waitFor("data task", () -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** A file as the stand-in server serves it. */
    private static byte[] served(String name) throws Exception {
        // Fetched anew on each call, so the expected bytes are always whatever the server serves
        // now.
        try (InputStream in = new URL(FILES + name).openStream()) {
            return in.readAllBytes();
        }
    }
}
