/*
 * Tests the settings screen and the com.fennotix.set_radar_status broadcast on a launched app.
 * openSettings launches the app and clicks the settings button. Each test then changes a value
 * through a popup row or through the broadcast. It checks the value in four places: the row's
 * result text, the static RadarConfig field, the radar_status_pref preferences and the latest
 * com.fennotix.get_radar_status broadcast. reset() puts the shared static state back after each
 * test, so the order of tests does not matter.
 */
package com.fennotix.radarspeed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fennotix.common.RadarConfig;
import com.fennotix.launcher.AppLauncher;
import com.fennotix.launcher.NoExit;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.fennotix.radarspeed.TestState.text;
import static com.fennotix.radarspeed.TestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the com.fennotix.set_radar_status broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {
    /**
     * Set by openSettings; every helper below reads views and preferences through it, so
     * openSettings must run first.
     */
    private Activity activity;

    @BeforeClass
    public static void noExit() {
        // Installed once for the class, before any app code runs in these tests.
        NoExit.install();
    }

    @After
    public void reset() throws Exception {
        TestState.speedScreen();
        // RadarConfig fields are static and outlive a single test, so values a test changes are
        // put back here.
        RadarConfig.radarSetting = 0;
        RadarConfig.enabled = true;
        RadarConfig.showRadar = 0;
    }

    private void openSettings() throws Exception {
        // Starts a fresh activity each call; the alert-mode test calls this twice to check that
        // saved values come back on a new screen.
        activity = AppLauncher.launch();
        TestState.skipTitleWait();
        activity.findViewById(R.id.guide_setting_img).performClick();
        AppLauncher.run(300);
    }


    /** The settings save on the app's pool threads, which start-up tasks may hold for a while. */
    private void assertPref(String key, int expected) throws InterruptedException {
        SharedPreferences prefs = activity.getSharedPreferences("radar_status_pref", Context.MODE_PRIVATE);
        // The -99 default never equals any expected value used here (-1, 1, 2, 30, 60), so a key
        // that was never written keeps the wait going rather than passing.
        waitFor(key, () -> prefs.getInt(key, -99) == expected);
    }

    /** The last com.fennotix.get_radar_status broadcast, or null. */
    private Intent statusBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts are recorded in send order, so scanning from the end finds the newest
        // matching one; other actions are skipped.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.fennotix.get_radar_status".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** Clicks a settings row and returns the popup it opened. */
    private PopupWindow popup(int row) {
        activity.findViewById(row).performClick();
        // Taken right after the click, the latest popup is the one this row opened; the assertion
        // fails if the click opened nothing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private void pickSpeed(int row, int index) {
        View content = popup(row).getContentView();
        ((WheelView) content.findViewById(R.id.prefer_wheel_speed)).setCurrentItem(index);
        content.findViewById(R.id.prefer_radar_confirm).performClick();
    }

    private void setRadarStatus(String key, int value) {
        activity.sendBroadcast(new Intent("com.fennotix.set_radar_status").putExtra(key, value));
        // Idling the main looper delivers the broadcast to the receiver before the caller asserts
        // on its effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void radarStatusRowSavesShowsAndBroadcastsTheChoice() throws Exception {
        openSettings();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preferenceContent).getVisibility());
        assertEquals("城市模式", text(activity, R.id.prefer_rader_status_result));

        PopupWindow popup = popup(R.id.prefer_app_radar_ll);
        popup.getContentView().findViewById(R.id.radio_highway).performClick();

        assertFalse(popup.isShowing());
        assertEquals("高速模式", text(activity, R.id.prefer_rader_status_result));
        // The in-memory field updates at once, while the saved preference is written on a pool
        // thread and has to be waited for.
        assertEquals(1, RadarConfig.radarStatus);
        assertPref("radar_status", 1);
        assertEquals(1, statusBroadcast().getIntExtra("radar_status", -99));
    }

    @Test
    public void muteWheelsSaveTheSpeedShowItAndBroadcastIt() throws Exception {
        openSettings();
        assertEquals("40km/h", text(activity, R.id.prefer_rader_mute_result));
        assertEquals("始终提示", text(activity, R.id.prefer_edog_mute_result));

        // Per these assertions, radar wheel index 3 gives 60 km/h and index 10 gives mute, which
        // RadarConfig holds as -1.
        pickSpeed(R.id.prefer_radar_mute_ll, 3);
        assertEquals("60km/h", text(activity, R.id.prefer_rader_mute_result));
        assertPref("radar_mute", 60);
        assertEquals(60, statusBroadcast().getIntExtra("radar_mute", -99));

        pickSpeed(R.id.prefer_radar_mute_ll, 10);
        assertEquals("静音", text(activity, R.id.prefer_rader_mute_result));
        assertEquals(-1, RadarConfig.radarMute);

        pickSpeed(R.id.prefer_edog_mute_ll, 0);
        assertEquals("30km/h", text(activity, R.id.prefer_edog_mute_result));
        assertPref("edog_mute", 30);
        assertEquals(30, statusBroadcast().getIntExtra("edog_mute", -99));
        // The broadcast sent for the edog change carries radar_mute as 0, while
        // RadarConfig.radarMute was set to -1 above.
        assertEquals(0, statusBroadcast().getIntExtra("radar_mute", -99));
    }

    @Test
    public void alertModeAndAutoBootAreSavedAndShownAgainAtTheNextStart() throws Exception {
        openSettings();
        assertEquals("安全模式（全部提示）", text(activity, R.id.prefer_alert_mode_result));
        assertEquals("关闭", text(activity, R.id.prefer_auto_boot_result));

        popup(R.id.prefer_alert_ll).getContentView().findViewById(R.id.radio_violation).performClick();
        assertEquals("违章模式（只报电子眼）", text(activity, R.id.prefer_alert_mode_result));
        assertPref("alert_mode", 1);
        assertEquals(1, statusBroadcast().getIntExtra("alert_mode", -99));

        // Kept so the auto-boot change can be shown to send no new status broadcast: assertSame
        // compares the same Intent object.
        Intent before = statusBroadcast();
        popup(R.id.prefer_boot_ll).getContentView().findViewById(R.id.radio_auto_boot_on).performClick();
        assertEquals("开启", text(activity, R.id.prefer_auto_boot_result));
        assertEquals(1, RadarConfig.autoBootSetting);
        assertPref("auto_boot", 1);
        assertSame(before, statusBroadcast());

        // Relaunching checks that both choices are read back from the saved preferences, not only
        // held in the live views.
        openSettings();
        assertEquals("违章模式（只报电子眼）", text(activity, R.id.prefer_alert_mode_result));
        assertEquals("开启", text(activity, R.id.prefer_auto_boot_result));
    }

    @Test
    public void deviceAndRadarRowsSayUnavailableAndAboutShowsVersionAndCounts() throws Exception {
        // Set before launch; reset() returns it to 0 for later tests.
        RadarConfig.showRadar = 1;
        openSettings();
        assertEquals("/dev/ttyS4", text(activity, R.id.prefer_device_result));
        activity.findViewById(R.id.prefer_device_ll).performClick();
        assertEquals("功能暂时不可用", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the next assertion prove that the radar row raised its
        // own toast.
        ShadowToast.reset();
        activity.findViewById(R.id.prefer_radar_ll).performClick();
        assertEquals("功能暂时不可用", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.prefer_about_ll).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("电子狗 v" + BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        String counts = ((TextView) about.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
        // The full text is passed as the message, so a failure shows every count line.
        assertTrue(counts, counts.contains("闯红灯拍照：345035\n"));
        assertTrue(counts, counts.contains("预警点总数：662796\n"));
    }

    @Test
    public void setRadarStatusAppliesOneChangeAndIgnoresOutOfRangeValues() throws Exception {
        openSettings();
        setRadarStatus("radar_mute", 60);
        assertEquals("60km/h", text(activity, R.id.prefer_rader_mute_result));
        assertPref("radar_mute", 60);
        setRadarStatus("edog_mute", -1);
        assertEquals("静音", text(activity, R.id.prefer_edog_mute_result));
        assertPref("edog_mute", -1);
        setRadarStatus("alert_mode", 2);
        assertEquals("违章模式（只报电子眼）", text(activity, R.id.prefer_alert_mode_result));
        setRadarStatus("radar_switch", 2);
        assertEquals("关闭", text(activity, R.id.prefer_radar_result));
        assertFalse(RadarConfig.enabled);

        // Two extras in one intent: per the assertions, radar_mute stays 60 and radar_status is
        // saved as 2.
        activity.sendBroadcast(new Intent("com.fennotix.set_radar_status")
                .putExtra("radar_status", 3).putExtra("radar_mute", 50));
        AppLauncher.run(100);
        assertEquals("关闭", text(activity, R.id.prefer_rader_status_result));
        assertEquals(60, RadarConfig.radarMute);
        assertPref("radar_status", 2);

        // This intent is not idled on its own; the next setRadarStatus idles the looper and
        // delivers it together with the two out-of-range values. Afterwards radarStatus is still 2
        // and edogMute is still -1.
        activity.sendBroadcast(new Intent("com.fennotix.set_radar_status")
                .putExtra("radar_status", 1).putExtra("radar_mute", -3));
        setRadarStatus("radar_status", -1);
        setRadarStatus("edog_mute", -3);
        assertEquals(2, RadarConfig.radarStatus);
        assertEquals(-1, RadarConfig.edogMute);
    }
}
