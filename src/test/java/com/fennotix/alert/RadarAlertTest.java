/*
 * Writes radar frames to a RadarPort rooted in a temporary folder, then checks how the launched
 * app reacts. It checks the band text on the speed screen, the clip that a MediaPlayer starts, the
 * floating icon in the service's window manager, the radar-fail dialog and how registered
 * broadcasts switch features. start() sets config statics and an always-sound mute preference,
 * registers a player listener and opens the port before the activity launches. It then idles the
 * main looper past the start delay so the service is bound before any frame is sent. Tests move
 * virtual time with idle() and poll work from other threads with waitFor.
 */
package com.fennotix.alert;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotix.common.RadarConfig;
import com.fennotix.launcher.AppLauncher;
import com.fennotix.launcher.NoExit;
import com.fennotix.radarspeed.R;
import com.fennotix.radarspeed.RadarActivity;
import com.fennotix.service.RadarPort;
import com.fennotix.util.ThreadPoolUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static com.fennotix.radarspeed.TestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radar frames from the serial port as the app shows and sounds them, the floating icon, the radar-fail
 * dialog and the broadcasts the app registers for. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class RadarAlertTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; start() hands it to
     * RadarPort as the port's root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Opened in start() before the activity launches and closed in stop(); frame() writes one
     * frame to it, and its service field gives floatingIcon() the service's window manager.
     */
    private RadarPort port;
    private Activity activity;
    /**
     * The radar_status view; shows() decides from its visibility and text whether a band is on
     * screen.
     */
    private TextView band;
    /**
     * Every MediaPlayer created during the test, in creation order, filled by the listener set in
     * start(); playing() scans it for the one that has started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @BeforeClass
    public static void noExit() {
        // Runs once for the class, before any test launches the activity.
        NoExit.install();
    }

    @Before
    public void start() throws Exception {
        // These statics are set before AppLauncher.launch() so the activity and service see them
        // from the start.
        RadarActivity.isAccOff = false;
        RadarConfig.pushEnabled = 1;         // as a "PUSHENABLE:1" line in the config file sets it
        // Registered before launch so players the app creates at startup are collected as well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = RuntimeEnvironment.getApplication();
        // radar mute setting "always sound" (the default mutes below 40 km/h)
        app.getSharedPreferences("radar_status_pref", 0).edit().putInt("radar_mute", -2).commit();
        port = new RadarPort(tmp.getRoot());
        activity = AppLauncher.launch();
        band = activity.findViewById(R.id.radar_status);
        // Without this idle the service is not bound yet, and frames written to the port would not
        // be read.
        idle(RadarConfig.startDelayMs);   // AlertFragment binds the service after this delay
    }

    @After
    public void stop() throws Exception {
        port.close();
        // Puts back the value start() changed to 1.
        RadarConfig.pushEnabled = 0;
    }

    private static void idle(long millis) {
        // Moves the main looper's virtual clock forward by millis and runs every task that falls
        // due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    /** Asserts that no sound plays once the worker pool has started everything handed to it so far. */
    private void silent(String why) throws Exception {
        // The marker is handed to the pool last, so it runs only after the pool has taken the
        // earlier tasks; get() blocks until then and fails with a timeout after 40 s instead of
        // hanging.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        ThreadPoolUtils.execute(marker);
        marker.get(40, TimeUnit.SECONDS);
        // Gives the tasks started before the marker time to reach a player's start before the
        // check.
        Thread.sleep(200);
        assertNull(why, playing());
    }

    private boolean shows(String text) {
        // A hidden band counts as not shown even when its text still matches.
        return band.getVisibility() == View.VISIBLE && band.getText().toString().equals(text);
    }

    /** The data source of the sound playing now, or null. */
    private DataSource playing() {
        // Returns the first started player in creation order; an empty list or no started player
        // gives null.
        for (MediaPlayer player : players) {
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return shadowOf(player).getDataSource();
            }
        }
        return null;
    }

    private DataSource asset(String name) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(name);
        // toDataSource(fd, offset, length) goes through the transform that
        // TimedMediaPlayer.assetClips sets, which names a descriptor by its start offset, so the
        // result equals the source of a player the app opened on the same asset.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so this idle lets them handle the intent before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a K or Ka frame and asserts that the speed screen does not show it. */
    private void ignored(int status) throws Exception {
        port.frame(0x55, status);
        // Gives the frame a second to be read and handled before the band is checked.
        AppLauncher.run(1000);
        assertEquals(View.INVISIBLE, band.getVisibility());
    }

    private void gpsFix(float metresPerSecond) {
        idle(1000);                         // the app asks for a fix a second at most
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setSpeed(metresPerSecond);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from Robolectric's clock, which idle() has just moved,
        // so the fix is current on the same timeline the app uses.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to each listener registered with LocationManager; the idle after it
        // runs the callbacks the app posted.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bandFrameShowsOnSpeedScreenUntil3sAfterTheLastAndPlaysItsSound() throws Exception {
        DataSource k = asset("k.mp3");
        port.frame(0x55, 0x0A);
        waitFor("K shown", () -> shows("K频"));
        waitFor("K sound", () -> k.equals(playing()));
        // Ka is sent 2 s after K; 2.4 s later it is still shown, and 0.8 s after that, 3.2 s after
        // the last frame, the band is hidden.
        idle(2000);
        port.frame(0x55, 0xDA);
        waitFor("Ka shown", () -> shows("Ka频"));
        idle(2400);
        assertTrue(shows("Ka频"));
        idle(800);
        assertEquals(View.INVISIBLE, band.getVisibility());
    }

    private ImageView floatingIcon() {
        ImageView icon = null;
        // Scans the views the service added to its window manager and asserts there is at most one
        // ImageView; null means no icon is shown.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(port.service.getSystemService(WindowManager.class))).getViews()) {
            if (view instanceof ImageView) {
                assertNull("one floating icon", icon);
                icon = (ImageView) view;
            }
        }
        return icon;
    }

    private static int iconRes(ImageView icon) {
        // The resource the icon's drawable was created from, which identifies which band image is
        // shown.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bandSoundFollowsRadarStatusAndMute() throws Exception {
        DataSource ka = asset("ka.mp3");
        DataSource ding = asset("raise1.mp3");
        // With the status CLOSE the band is still shown but no clip plays.
        RadarConfig.radarStatus = RadarSettingsFragment.RadarStatus.CLOSE.ordinal();
        port.frame(0x55, 0x0A);
        waitFor("K shown", () -> shows("K频"));
        silent("radar status closed");

        RadarConfig.radarStatus = RadarSettingsFragment.RadarStatus.HIGHWAY.ordinal();
        port.frame(0x55, 0xDA);
        waitFor("Ka sound", () -> ka.equals(playing()));
        idle(600);
        // The same band 600 ms after the first plays raise1.mp3 instead of the band's own clip.
        port.frame(0x55, 0xDA);
        waitFor("same band again: ding", () -> ding.equals(playing()));
        idle(30_000);                       // the band is forgotten after 30 s
        // Set directly on RadarConfig, overriding the -2 that start() stored in the preference.
        RadarConfig.radarMute = 40;

        port.frame(0x55, 0x0A);             // muted below 40 km/h, no GPS fix yet
        waitFor("K shown", () -> shows("K频"));
        silent("no fix");
        gpsFix(15);                         // 62 km/h
        port.frame(0x55, 0xDA);
        waitFor("Ka sound above the mute speed", () -> ka.equals(playing()));
        idle(600);
        gpsFix(5);                          // 26 km/h
        port.frame(0x55, 0x0A);
        waitFor("K shown", () -> shows("K频"));
        silent("below the mute speed");
        // A mute of -1 silences the band whatever the GPS speed.
        RadarConfig.radarMute = -1;         // always muted
        gpsFix(15);
        port.frame(0x55, 0xDA);
        waitFor("Ka shown", () -> shows("Ka频"));
        silent("muted");
    }

    @Test
    public void floatingIconShowsInBackgroundFollowsBandAndRelaunchesApp() throws Exception {
        Instrumentation home = InstrumentationRegistry.getInstrumentation();   // the user goes home
        // Pausing and stopping the activity through Instrumentation brings the floating icon up,
        // so floatingIcon() finds it afterwards.
        home.callActivityOnPause(activity);
        home.callActivityOnStop(activity);
        ImageView icon = floatingIcon();
        assertEquals(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_enlargeroadmap_road_name, iconRes(icon));
        port.frame(0x55, 0x0A);
        waitFor("K icon", () -> iconRes(icon) == com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_normal);
        port.frame(0x55, 0xDA);
        waitFor("Ka icon", () -> iconRes(icon) == com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_pressed);

        // A down and an up 30 ms apart and 2 px by 1 px apart; the app is expected to treat the
        // pair as a tap and start RadarActivity.
        long down = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, 12, 11, 0));
        assertEquals(RadarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Restarting and starting the activity again removes the icon from the service's window.
        home.callActivityOnRestart(activity);
        home.callActivityOnStart(activity);
        assertNull(floatingIcon());
    }

    private boolean radarFailShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs() also lists dialogs since closed, so isShowing() is checked; the
            // dialog's text is collected from its whole decor view tree.
            if (dialog.isShowing() && AppLauncher.texts(dialog.getWindow().getDecorView(), new StringBuilder())
                    .toString().contains(activity.getString(R.string.radar_fail))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void radarFailDialogShowsAfter600sWithoutKeyFrame() throws Exception {
        // 599 s without a key frame shows no dialog; one more second, 600 s in all, shows it.
        idle(599_000);
        assertFalse(radarFailShown());
        idle(1_000);
        assertTrue(radarFailShown());
    }

    @Test
    public void keyFrameKeepsRadarFailDialogAway() throws Exception {
        // The wait for radarDataReceived makes sure the frame has been read before virtual time
        // jumps 601 s past the limit.
        port.frame(0x68, 0x02, 0x12, 0x34);
        waitFor("key frame read", () -> RadarConfig.radarDataReceived);
        idle(601_000);
        assertFalse(radarFailShown());
    }

    @Test
    public void closeAndOpenRadarBroadcasts() throws Exception {
        // After close_radar a K frame is not shown; after open_radar the same frame is shown
        // again.
        broadcast("com.dx.intent.close_radar");
        ignored(0x0A);
        broadcast("com.dx.intent.open_radar");
        port.frame(0x55, 0x0A);
        waitFor("K shown", () -> shows("K频"));
    }

    @Test
    public void accOffStopsLocationAndPushAndAccOnStartsThem() throws Exception {
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        // At startup the app has one listener with LocationManager, one GNSS status listener and
        // one on the Baidu client; ACC off removes all three and ACC on adds them back.
        assertEquals(1, location.getLocationUpdateListeners().size());
        assertEquals(1, gnssStatusListeners(location));
        assertEquals(1, baiduListeners());
        broadcast("ACTION_ACC_OFF");
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        assertEquals(0, gnssStatusListeners(location));
        assertEquals(0, baiduListeners());
        assertEquals("stopWork", lastPushLog());
        broadcast("ACTION_ACC_ON");
        assertEquals(1, location.getLocationUpdateListeners().size());
        assertEquals(1, gnssStatusListeners(location));
        assertEquals(1, baiduListeners());
        assertTrue(lastPushLog().startsWith("startWork"));

        // with every location provider off, location starts on GPS and waits for it
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        broadcast("ACTION_ACC_OFF");
        broadcast("ACTION_ACC_ON");
        // With every provider off, an off and on cycle still registers one update listener.
        assertEquals(1, location.getLocationUpdateListeners().size());
    }

    private static int gnssStatusListeners(ShadowLocationManager location) {
        // Reads Robolectric's private list of GNSS status registrations; GpsStatusShadow registers
        // GpsStatus listeners as GNSS callbacks, so they are counted here.
        return ReflectionHelpers.<List<?>>getField(location, "gnssStatusTransports").size();
    }

    /** The listeners registered with the Baidu location client. */
    private int baiduListeners() {
        // Follows private fields from the fragment tagged "service" through its tracker and
        // baiduLocator to the client's listener list.
        Object tracker = ((AlertFragment) ((RadarActivity) activity).getSupportFragmentManager().findFragmentByTag("service"))
                .getLocationTracker();
        Object client = ReflectionHelpers.getField(ReflectionHelpers.getField(tracker, "baiduLocator"), "client");
        return ReflectionHelpers.<List<?>>getField(client, "listeners").size();
    }

    private static String lastPushLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PushManager");
        // Message of the last PushManager log line; with no such line get(-1) fails the test.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void audioCloseAndCarSleepSilenceAnnouncementsAndOpenAndWakeupRestoreThem() throws Exception {
        port.frame(0x55, 0x0A);
        waitFor("K sound", () -> playing() != null);
        // Closing audio stops the clip at once; after 3 s the band has expired, and a new frame is
        // then not shown at all until audio is opened again.
        broadcast("com.anan.action_AUDIO_PLAY_CLOSE_ACTION");
        assertNull(playing());
        idle(3_000);
        ignored(0xDA);
        broadcast("com.anan.action_AUDIO_PLAY_OPEN_ACTION");
        port.frame(0x55, 0xDA);
        waitFor("Ka sound", () -> shows("Ka频") && playing() != null);
        // Car sleep acts like audio close; wakeup brings frames back on screen.
        broadcast("com.car.gotosleep");
        assertNull(playing());
        idle(3_000);
        ignored(0x0A);
        broadcast("com.car.wakeup");
        port.frame(0x55, 0x0A);
        waitFor("K shown", () -> shows("K频"));
    }

    @Test
    public void closeEdogBroadcastClosesApp() {
        // The action string is sent exactly as the app registers it; the activity is expected to
        // start finishing.
        broadcast("com.dx.intent.colse_edog");
        assertTrue(activity.isFinishing());
    }
}
