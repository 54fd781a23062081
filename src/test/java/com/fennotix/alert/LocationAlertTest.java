/*
 * Launches the full app on Robolectric's paused main looper, feeds fixes through the shadow
 * location manager one looper second apart, and checks screen text, gauge targets, drawables,
 * played clips and the speech log. Work done off the main thread is awaited with waitFor; speech
 * is read back from the BNTTSPlayer log tag, and clips from every MediaPlayer recorded at
 * creation. The database singleton and screen state are reset before and after each test so every
 * launch starts fresh.
 */
package com.fennotix.alert;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.fennotix.db.RoadInfoDatabase;
import com.fennotix.launcher.AppLauncher;
import com.fennotix.launcher.NoExit;
import com.fennotix.radarspeed.R;
import com.fennotix.radarspeed.TestState;
import com.fennotix.service.SerialService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.fennotix.radarspeed.TestState.text;
import static com.fennotix.radarspeed.TestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location, speed screen and speed-camera alerts, run from RadarActivity with GPS fixes from the
 * location manager, Baidu fixes handed to the registered listener and the road database asset
 * (a north-south road at lng 116.41: cameras heading north at lat 39.905 (60), 39.914 (60),
 * 39.923 (80), 39.932 (80), a safety point at 39.941, a camera heading south at 39.9365 (60)).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class LocationAlertTest {

    private static final double LNG = 116.41;
    /**
     * A copy-on-write list lets played iterate while the create listener keeps adding players.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private FragmentActivity activity;
    private ShadowLocationManager locations;

    @BeforeClass
    public static void noExit() {
        NoExit.install();
    }

    @Before
    @After
    public void resetStatics() throws Exception {
        ReflectionHelpers.setStaticField(RoadInfoDatabase.class, "instance", null);
        TestState.speedScreen();
    }

    /** Starts the app as the launcher does, with the platform's binding of SerialService, and runs until location starts. */
    private FragmentActivity launch() throws Exception {
        // Registered before the launch so every player the app creates, including the first, is
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppLauncher.bindable(SerialService.class);
        activity = (FragmentActivity) AppLauncher.launch();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        idle(10500);
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    private void awaitDatabase() throws InterruptedException {
        // The flag defaults to true, so a missing key still counts as the database not yet ready.
        waitFor("road database", () -> !activity.getSharedPreferences("db_pref", 0).getBoolean("fixdb_update", true));
    }

    private void gps(double lat, float bearing, float metresPerSecond, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(LNG);
        fix.setBearing(bearing);
        fix.setSpeed(metresPerSecond);
        fix.setAccuracy(5);
        fix.setTime(time);
        // The elapsed-realtime stamp is set from the current clock so each simulated fix is
        // current when it arrives.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        // Advancing the looper one second after every fix spaces the fixes a second apart on the
        // app's clock.
        idle(1000);
    }

    /** One fix a second at 62 km/h (15 m/s), 55 m apart, from one latitude to the other. */
    private void drive(double from, double to, float bearing) throws InterruptedException {
        // Steps are 0.0005° of latitude, about 55.6 m; driving 39.9 to 39.9025 gives 5 steps and 6
        // fixes, both ends included.
        int steps = (int) Math.round(Math.abs(to - from) / 0.0005);
        for (int i = 0; i <= steps; i++) {
            // signum turns the step north or south, so the same loop drives either way; the sleep
            // gives background threads real time to act on each fix.
            gps(from + Math.signum(to - from) * i * 0.0005, bearing, 15, System.currentTimeMillis());
            Thread.sleep(50);
        }
        AppLauncher.run(500);
    }

    private void satellites() {
        // A status with no satellites is enough to trigger the app's GNSS callback; the text shown
        // then depends on whether a fix has arrived.
        locations.simulateGnssStatus(new GnssStatus.Builder().build());
        idle(10);
    }

    private static List<String> spoken() {
        return ShadowLog.getLogsForTag("BNTTSPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> spokenAlerts() {
        // Alert announcements are the spoken texts that begin with "前方" ("ahead"); other speech is
        // excluded.
        return spoken().stream().filter(text -> text.startsWith("前方")).collect(Collectors.toList());
    }

    private static long count(List<String> list, String text) {
        return list.stream().filter(text::equals).count();
    }

    /** Whether one of the app's players was given the clip and started it. */
    private boolean played(String clip) {
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            // The data source must match and the player must have started or finished; a player
            // that was only prepared does not count.
            if (DataSource.toDataSource(clip).equals(shadow.getDataSource())
                    && (shadow.getState() == State.STARTED || shadow.getState() == State.PLAYBACK_COMPLETED)) {
                return true;
            }
        }
        return false;
    }

    private float gauge(int id) {
        // Reads the gauge's targetValue field by reflection.
        return ReflectionHelpers.getField(activity.findViewById(id), "targetValue");
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int image(int id) {
        // The drawable is identified by the resource id it was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gpsAndBaiduFixesReachSpeedScreenAndTitle() throws Exception {
        launch();
        activity.findViewById(R.id.guide_weather_img).performClick();
        View gpsImage = activity.findViewById(R.id.speed_gps_img);

        satellites();
        assertEquals("GPS定位中", text(activity, R.id.speed_gps_txt));
        assertNotNull(gpsImage.getAnimation());

        // The fix time is 5 h 17 min in the past, so the title clock passes only if it is taken
        // from the fix rather than from the system clock.
        long gpsTime = System.currentTimeMillis() - 5 * 3600 * 1000 - 17 * 60 * 1000;
        gps(39.9, 92, 20, gpsTime);
        // A fix at 20 m/s puts 80 on both gauges and in the title; bearing 92 is named due east.
        assertEquals(80f, gauge(R.id.speed_meter), 0.01f);
        assertEquals(80f, gauge(R.id.speed_display), 0.01f);
        assertEquals("正东", text(activity, R.id.speed_direction));
        assertEquals("80 km/h", text(activity, R.id.title_speed));
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(gpsTime);
        assertEquals(String.format("%02d:%02d", clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE)),
                text(activity, R.id.title_time_txt));
        gps(39.9, 92, 0, gpsTime);
        assertEquals("a stop shows 0", "0 km/h", text(activity, R.id.title_speed));
        // The same empty satellite status now reads as located, because a fix has arrived since
        // the previous one.
        satellites();
        assertEquals("GPS已定位", text(activity, R.id.speed_gps_txt));
        assertNull(gpsImage.getAnimation());
        waitFor("GPS定位成功", () -> spoken().contains("GPS定位成功"));

        // located again within the minute: not spoken; again after it: spoken
        for (long pause : new long[] {5000, 61000}) {
            idle(pause);
            satellites();
            assertEquals("GPS定位中", text(activity, R.id.speed_gps_txt));
            gps(39.9, 92, 20, System.currentTimeMillis());
            satellites();
        }
        // Two announcements in all: the first fix, and the relocation after the 61 s pause; the
        // one after the 5 s pause is not spoken.
        waitFor("GPS定位成功", () -> count(spoken(), "GPS定位成功") == 2);

        // Turning the GPS provider off changes the status text within the same looper turn.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(10);
        assertEquals("GPS已关闭", text(activity, R.id.speed_gps_txt));

        BDLocation baidu = new BDLocation();
        baidu.setLocType(161);
        baidu.setLatitude(39.91);
        baidu.setLongitude(LNG);
        baidu.setSpeed(30);
        baidu.setProvince("北京市");
        baidu.setCity("北京市");
        ((AlertFragment) activity.getSupportFragmentManager().findFragmentByTag("service"))
                .getLocationTracker().onReceiveLocation(baidu);
        idle(10);
        // The city's trailing "市" is dropped while the province keeps it, so "北京市" and "北京市" show
        // as "北京市 北京".
        assertEquals("北京市 北京", text(activity, R.id.speed_location_txt));
        assertEquals("Baidu fixes leave the gauges (reset on LOCATED)", 0f, gauge(R.id.speed_meter), 0.01f);
        AppLauncher.run(300);
        // The Baidu fix causes no further announcement; the count stays at two.
        assertEquals(2, count(spoken(), "GPS定位成功"));
    }

    @Test
    public void headingNamesAndGpsSpeed() throws Exception {
        launch();
        // Within 5° of an axis the axis name is shown, otherwise the diagonal: 5 is north but 6
        // north-east, 95 east but 96 south-east, 354 north-west but 355 north.
        float[] bearings = {5, 6, 85, 95, 96, 175, 185, 186, 265, 275, 276, 354, 355};
        String[] names = {"正北", "东北", "正东", "正东", "东南", "正南", "正南", "西南", "正西", "正西", "西北", "西北", "正北"};
        for (int i = 0; i < bearings.length; i++) {
            gps(39.9, bearings[i], 5, System.currentTimeMillis());
            assertEquals(bearings[i] + "°", names[i], text(activity, R.id.speed_direction));
        }
        assertEquals(26f, gauge(R.id.speed_meter), 0.01f);
        // At 2.5 m/s the display target is 9 and the heading name keeps its last value instead of
        // showing east.
        gps(39.9, 90, 2.5f, System.currentTimeMillis());
        assertEquals(9f, gauge(R.id.speed_display), 0.01f);
        assertEquals("below 10 km/h the heading stays", "正北", text(activity, R.id.speed_direction));
    }

    @Test
    public void cameraAheadIsAnnouncedShownAndClearedWhenPassed() throws Exception {
        launch();
        awaitDatabase();

        // Driving north from 39.9 to 39.9025 ends 0.0025° (about 278 m) short of the 60 km/h
        // camera at 39.905, inside its 300 m alarm range.
        drive(39.9, 39.9025, 0);
        waitFor("前方300米固定测速 限速60", () -> spoken().contains("前方300米固定测速 限速60"));
        waitFor("raise2.mp3", () -> played("raise2.mp3"));
        assertEquals(View.VISIBLE, visibility(R.id.title_alert_fl));
        assertEquals(View.VISIBLE, visibility(R.id.title_alert_img));
        assertEquals(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_card_enter, image(R.id.title_alert_img));
        assertEquals(View.VISIBLE, visibility(R.id.title_speedlimit_img));
        assertEquals(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_zoomin_prj_left_selector_night,
                image(R.id.title_speedlimit_img));

        // Driving past 39.905 plays the closing clip, hides the alert panel and brings back the
        // info panel; the camera is still spoken only once.
        drive(39.903, 39.906, 0);
        waitFor("fall.mp3", () -> played("fall.mp3"));
        waitFor("info panel", () -> visibility(R.id.title_info_fl) == View.VISIBLE);
        assertEquals(View.INVISIBLE, visibility(R.id.title_alert_fl));
        assertEquals(Arrays.asList("前方300米固定测速 限速60"), spokenAlerts());
    }

    @Test
    public void queuedAnnouncementsEachSpeakTheirOwnText() throws Exception {
        launch();
        AlertFragment alerts = (AlertFragment) activity.getSupportFragmentManager().findFragmentByTag("service");
        // a camera's announcement holds the speech thread until its point is left
        ReflectionHelpers.setField(alerts, "lastNearestDistance", 250);
        // With lastNearestDistance at 250 the fragment treats the point as not yet left, so the
        // texts queued after this one must wait.
        alerts.sendTtsMessage("前方测试点", -1, 2, 60, false);
        waitFor("前方测试点", () -> spoken().contains("前方测试点"));
        alerts.sendTtsMessage("第一句", -1, 0, 0, false);
        alerts.sendTtsMessage("第二句", -1, 0, 0, false);
        // Setting the distance far below zero releases the hold; both queued texts must then be
        // spoken, and the first only once, not repeated in place of the second.
        ReflectionHelpers.setField(alerts, "lastNearestDistance", -9999);
        waitFor("第二句", () -> spoken().contains("第二句"));
        assertEquals(1, count(spoken(), "第一句"));
    }

    private void setting(String key, int value) {
        // Each setting goes out as a set_radar_status broadcast carrying one int extra, then the
        // looper is advanced so the receiver handles it.
        activity.sendBroadcast(new Intent("com.fennotix.set_radar_status").putExtra(key, value));
        idle(10);
    }

    @Test
    public void edogMuteAndAlertModeDecideWhatIsAnnounced() throws Exception {
        launch();
        awaitDatabase();

        // With edog_mute at -1 the southbound camera at 39.9365 is shown on screen, yet nothing is
        // spoken: the final list holds no alert for it.
        setting("edog_mute", -1);
        drive(39.9445, 39.939, 180);
        assertEquals("muted, still shown", View.VISIBLE, visibility(R.id.title_alert_fl));
        drive(39.9385, 39.935, 180);

        // With 70 the camera at 39.923 is passed without an announcement, while with 50 the next
        // camera, at 39.932, is announced.
        setting("edog_mute", 70);
        drive(39.9175, 39.9235, 0);
        setting("edog_mute", 50);
        drive(39.9265, 39.9295, 0);
        waitFor("前方300米固定测速 限速80", () -> spokenAlerts().contains("前方300米固定测速 限速80"));
        drive(39.93, 39.9325, 0);
        waitFor("fall.mp3", () -> played("fall.mp3"));

        // Under alert mode 2 the safety point at 39.941 is passed silently; under mode 1 the same
        // drive announces it.
        setting("alert_mode", 2);
        drive(39.9355, 39.9415, 0);
        setting("alert_mode", 1);
        drive(39.9355, 39.9415, 0);

        waitFor("前方事故多发路段", () -> spokenAlerts().contains("前方事故多发路段"));
        // The exact list proves that every muted pass spoke nothing.
        assertEquals(Arrays.asList("前方300米固定测速 限速80", "前方事故多发路段"), spokenAlerts());
    }
}
