/*
 * Runs weather, traffic-facility reporting and violation queries against the server that
 * AppServer.start() launches once for the class. Each test starts by calling
 * TestState.speedScreen() and uses launch(), which keeps the newest activity in the activity
 * field. Location reaches the app in two ways: baiduFix hands a network fix with an address
 * straight to the fragment's location tracker, and gpsFix simulates a GPS fix through
 * LocationManager. Tests call startTracking() first when they need the service bound and tracking
 * started. Server answers arrive on other threads, so results are polled with waitFor, and views
 * in popup windows are found through WindowManagerGlobal by popupView.
 */
package com.fennotix.radarspeed;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.location.BDLocation;
import com.dd.CircularProgressButton;
import com.fennotix.alert.AlertFragment;
import com.fennotix.common.RadarConfig;
import com.fennotix.launcher.AppLauncher;
import com.fennotix.launcher.NoExit;
import com.fennotix.server.AppServer;
import com.fennotix.service.SerialService;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.time.Duration;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.fennotix.radarspeed.TestState.shownDialog;
import static com.fennotix.radarspeed.TestState.text;
import static com.fennotix.radarspeed.TestState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that go through the stand-in of the app's own servers: weather, facility report, violation query. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
public class ServerJobsTest {

    /**
     * The most recently launched screen; launch() replaces it, so helpers always act on the newest
     * activity.
     */
    private RadarActivity activity;

    @BeforeClass
    public static void startServer() {
        // Both run once, before any test, so every launch reaches a running server.
        NoExit.install();
        AppServer.start();
    }

    @Before
    public void resetState() throws Exception {
        // Runs before each test, so every test starts from the state TestState.speedScreen() sets.
        TestState.speedScreen();
    }

    @After
    public void restoreConfig() {
        // Several tests turn debugOverlay on; resetting it keeps that from reaching the next test.
        RadarConfig.debugOverlay = false;
    }

    // ---- weather ----

    @Test
    public void fixCityBringsWeatherToTitleAndWeatherScreen() throws Exception {
        launch();
        startTracking();
        baiduFix("广东省", "深圳市", 22.5431, 114.0579);
        // The weather request is answered on another thread, so the notice is polled until it
        // holds text.
        waitFor("weather notice", () -> text(activity, R.id.title_weather_notice).length() > 0);

        // The notice has three lines: the sky and the temperature, then the car-wash index.
        assertEquals("多云\n28℃\n较适宜洗车", text(activity, R.id.title_weather_notice));
        ImageView icon = activity.findViewById(R.id.title_weather_icon);
        assertEquals(com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_uneven,
                shadowOf(icon.getDrawable()).getCreatedFromResId());

        click(R.id.guide_weather_img);
        GridView grid = activity.findViewById(R.id.weatherGrid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weatherContent).getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        // city and wind first, then the indices in the server's order; the unknown "trav" is left out
        Adapter tiles = grid.getAdapter();
        assertEquals(9, tiles.getCount());
        assertTile(tiles, 0, "城市\n深圳", "多云\n28℃");
        assertTile(tiles, 1, "风力\n3", "东南风");
        assertTile(tiles, 3, "洗车指数\n较适宜", "未来一天无雨，风力较小，擦洗一新的汽车至少能保持一天。");
        assertTile(tiles, 8, "空气污染\n良", "气象条件有利于空气污染物扩散。");
        // both texts of a laid-out tile are seen
        AppLauncher.run(100);
        View shown = grid.getChildAt(0);
        assertTrue(shown.findViewById(R.id.weather_brief).getHeight() > 0);
        assertTrue(shown.findViewById(R.id.weather_detail).getHeight() > 0);
    }

    @Test
    public void cityTheServerDoesNotKnowLeavesTheEmptyWeatherPanel() throws Exception {
        launch();
        startTracking();
        baiduFix("西藏自治区", "拉萨市", 29.65, 91.13);
        // No weather comes back for this city, so the test waits for the location text instead and
        // then runs 1 s more for any late answer before checking that the notice is empty.
        waitFor("location", () -> text(activity, R.id.speed_location_txt).equals("西藏自治区 拉萨"));
        AppLauncher.run(1000);

        assertEquals("", text(activity, R.id.title_weather_notice));
        click(R.id.guide_weather_img);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weather_none_rl).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.weatherGrid).getVisibility());
    }

    // ---- traffic facility report ----

    @Test
    public void reportedFacilityReachesServerAndShowsSuccess() throws Exception {
        launch();
        startTracking();
        // Reporting needs a GPS fix; the upload button opens a popup whose confirm button sends
        // the report.
        gpsFix(22.7095, 114.0621);

        click(R.id.speed_upload_img);
        popupView(R.id.speed_upload_confirm).performClick();
        waitFor("success dialog", () -> shownDialog("上报成功，感谢您的分享") != null);

        SweetAlertDialog success = shownDialog("上报成功，感谢您的分享");
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, success.getAlerType());

        // once that answer is closed, a second report here shows its own: the server now knows this facility
        success.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor("answer closed", () -> !success.isShowing());
        click(R.id.speed_upload_img);
        popupView(R.id.speed_upload_confirm).performClick();
        waitFor("second answer", () -> shownDialog("该位置已有相同设施，无需重复上报") != null);
        assertTrue(shownDialog("该位置已有相同设施，无需重复上报").findViewById(cn.pedant.SweetAlert.R.id.title_text).isShown());
    }

    @Test
    public void reportWithoutGpsFixOrRefusedShowsWhy() throws Exception {
        launch();
        String gpsToast = activity.getString(R.string.gps_request);
        // before tracking starts there is no fix at all
        click(R.id.speed_upload_img);
        popupView(R.id.speed_upload_confirm).performClick();
        assertEquals(gpsToast, ShadowToast.getTextOfLatestToast());

        // a network fix is no GPS fix
        startTracking();
        // The next toast has the same text as the last one, so the old one is cleared to prove a
        // new toast appears.
        ShadowToast.reset();
        baiduFix("广东省", "深圳市", 22.5431, 114.0579);
        click(R.id.speed_upload_img);
        popupView(R.id.speed_upload_confirm).performClick();
        assertEquals(gpsToast, ShadowToast.getTextOfLatestToast());

        // the server knows a red-light camera here (the wheel's first type) and refuses the report with 4001
        gpsFix(22.5470, 114.0860);
        click(R.id.speed_upload_img);
        ((WheelView) popupView(R.id.speed_wheel_warntype)).setCurrentItem(0);
        popupView(R.id.speed_upload_confirm).performClick();
        waitFor("refusal dialog", () -> shownDialog("该位置已有相同设施，无需重复上报") != null);
        assertEquals(SweetAlertDialog.ERROR_TYPE, shownDialog("该位置已有相同设施，无需重复上报").getAlerType());
    }

    // ---- city picker and violation query ----

    @Test
    public void violationQueryShowsRecordsAndTotals() throws Exception {
        // Set before launch; the traffic button is then expected to be visible.
        RadarConfig.debugOverlay = true;
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_traffic_img).getVisibility());
        click(R.id.guide_traffic_img);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trafficContent).getVisibility());

        pickCity("广东 深圳");
        TextView engineNo = activity.findViewById(R.id.traffic_engineno);
        // The fields change once the picked city is handled, so the test waits until the engine
        // number field is enabled; for this city the class number field stays disabled.
        waitFor("engine number field", engineNo::isEnabled);
        assertEquals("深圳", text(activity, R.id.traffic_city));
        assertEquals(View.VISIBLE, engineNo.getVisibility());
        assertEquals("发动机号（后6位）", engineNo.getHint().toString());
        assertFalse(activity.findViewById(R.id.traffic_classno).isEnabled());

        click(R.id.traffic_carnoshort);
        // The plate-prefix picker hides the guide bar while it is open, and confirming brings it
        // back.
        assertEquals("the picker covers the guide", View.INVISIBLE, activity.findViewById(R.id.guideContent).getVisibility());
        ((WheelView) popupView(R.id.traffic_wheel_city)).setCurrentItem(19);
        ((WheelView) popupView(R.id.traffic_wheel_carshort)).setCurrentItem(1);
        popupView(R.id.traffic_carshort_confirm).performClick();
        assertEquals("粤B", text(activity, R.id.traffic_carnoshort));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guideContent).getVisibility());

        submit("12345", "A20913");
        // The result panel is added to the layout only when an answer arrives, so the test polls
        // until findViewById finds it.
        waitFor("violation panel", () -> activity.findViewById(R.id.traffic_violation_fl) != null);

        assertEquals("查询完成", text(activity, R.id.traffic_summit_btn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.traffic_violation_result_rl).getVisibility());
        assertEquals("粤B12345的违章记录", text(activity, R.id.traffic_violation_list_title));
        assertEquals("违章次数：3", text(activity, R.id.traffic_violation_date));
        assertEquals("累计扣分：9", text(activity, R.id.traffic_violation_score));
        assertEquals("累计罚款：550", text(activity, R.id.traffic_violation_money));
        ListView list = activity.findViewById(R.id.traffic_violation_list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("深南大道与彩田路交叉口", ((TextView) first.findViewById(R.id.occur_position)).getText().toString());
        assertEquals("未处理", ((TextView) first.findViewById(R.id.occur_over)).getText().toString());
        // a filled number keeps its name above it
        assertEquals(1f, ((MaterialEditText) engineNo).getFloatingLabelFraction(), 0f);

        // a second query shows its own answer: this plate has no record
        click(R.id.guide_home_img);
        click(R.id.guide_traffic_img);
        submit("8X7Z6", "012345");
        waitFor("none panel", () -> activity.findViewById(R.id.traffic_violation_none_rl).isShown());
        assertFalse(activity.findViewById(R.id.traffic_violation_result_rl).isShown());
    }

    @Test
    public void failedQueryMarksButtonAndPlateWithoutRecordShowsNonePanel() throws Exception {
        RadarConfig.debugOverlay = true;
        launch();
        click(R.id.guide_traffic_img);
        pickCity("广东 深圳");
        waitFor("engine number field", () -> activity.findViewById(R.id.traffic_engineno).isEnabled());
        CircularProgressButton button = activity.findViewById(R.id.traffic_summit_btn);

        // nothing goes out while the enabled field is empty
        submit("8X7Z6", "");
        // 300 ms with an empty enabled field leaves the button at progress 0 and its text
        // unchanged, so no query started.
        AppLauncher.run(300);
        assertEquals(0, button.getProgress());
        assertEquals("查询", button.getText().toString());

        // the engine number does not match the registered vehicle: the server refuses the query
        submit("8X7Z6", "999999");
        // Progress -1 marks the failed query on the button; no result panel is added.
        waitFor("query failed", () -> button.getProgress() == -1);
        assertEquals("查询失败", button.getText().toString());
        assertEquals(null, activity.findViewById(R.id.traffic_violation_fl));

        // After the failure the right engine number is answered with the none panel.
        submit("8X7Z6", "012345");
        waitFor("violation panel", () -> activity.findViewById(R.id.traffic_violation_fl) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.traffic_violation_none_rl).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.traffic_violation_result_rl).getVisibility());
    }

    @Test
    public void queryWaitsForEveryNumberTheCityNeeds() throws Exception {
        RadarConfig.debugOverlay = true;
        launch();
        click(R.id.guide_traffic_img);
        pickCity("湖北 武汉");
        TextView classNo = activity.findViewById(R.id.traffic_classno);
        // For this city both the class number and the engine number fields are enabled once the
        // city is handled.
        waitFor("class number field", classNo::isEnabled);
        assertTrue(activity.findViewById(R.id.traffic_engineno).isEnabled());

        // the class number alone is not enough: the engine number is needed too
        classNo.setText("012349");
        // With the engine number empty the query does not start even though the class number is
        // filled.
        submit("7R935", "");
        AppLauncher.run(300);
        assertEquals(0, ((CircularProgressButton) activity.findViewById(R.id.traffic_summit_btn)).getProgress());
    }

    @Test
    public void eachScreenHearsItsOwnQueryAnswer() throws Exception {
        RadarActivity first = (RadarActivity) AppLauncher.launch();
        launch();   // a second screen, as when the app is started again
        AlertFragment alerts = (AlertFragment) first.getSupportFragmentManager().findFragmentByTag("service");
        // The failure is handed to the first screen's request handler only; its button shows -1
        // while the second screen's stays at 0.
        alerts.getRequestHandler().onFailure(32);   // the first screen's query failed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, ((CircularProgressButton) first.findViewById(R.id.traffic_summit_btn)).getProgress());
        assertEquals(0, ((CircularProgressButton) activity.findViewById(R.id.traffic_summit_btn)).getProgress());
    }

    // ---- helpers ----

    private void launch() throws Exception {
        activity = (RadarActivity) AppLauncher.launch();
        AppLauncher.run(200);
        TestState.skipTitleWait();   // the requests go through the pool that earlier launches' titles hold
    }

    /**
     * AlertFragment binds SerialService and starts location tracking RadarConfig.startDelayMs ms
     * after it is created. Android hands the bound service's binder to the connection; Robolectric needs it registered.
     */
    private void startTracking() {
        AppLauncher.bindable(SerialService.class);
        // Idling past the start delay lets AlertFragment bind the service and start tracking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadarConfig.startDelayMs));
    }

    /** A network fix with its address, delivered to the listener registered with the Baidu client. */
    private void baiduFix(String province, String city, double lat, double lng) {
        BDLocation location = new BDLocation();
        location.setLocType(161);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setProvince(province);
        location.setCity(city);
        AlertFragment alert = (AlertFragment) activity.getSupportFragmentManager().findFragmentByTag("service");
        // Calls the tracker's listener method directly, without going through the Baidu client.
        alert.getLocationTracker().onReceiveLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void gpsFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries a bearing and no speed.
        location.setBearing(45);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickCity(String label) {
        // The city field is opened by an ACTION_UP touch; the intent it starts is used to build
        // the picker under Robolectric.
        click(R.id.traffic_city, MotionEvent.ACTION_UP);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CityActivity picker = Robolectric.buildActivity(CityActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.city_list);
        // Clicks the first row whose text contains the label; the picker must then be finishing,
        // and the idle lets the app handle the pick.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(label));
        assertTrue(picker.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submit(String plate, String engineNo) {
        ((TextView) activity.findViewById(R.id.traffic_carno)).setText(plate);
        ((TextView) activity.findViewById(R.id.traffic_engineno)).setText(engineNo);
        // click() idles the main looper, so work the button posts runs before submit returns.
        click(R.id.traffic_summit_btn);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id, int action) {
        // Dispatches one touch of the given action at (0, 0) and does not idle; the caller does
        // that when needed.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** A view of a popup window: the windows added besides the activity's. */
    private static View popupView(int id) {
        // Searches every root view in getViewRootNames order and returns the first shown match, so
        // hidden copies of the id in other windows are skipped.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("no popup shows view " + id);
    }

    private static void assertTile(Adapter tiles, int position, String brief, String detail) {
        // A null convertView makes the adapter build a fresh tile for that position, without a
        // parent.
        View tile = tiles.getView(position, null, null);
        assertEquals(brief, ((TextView) tile.findViewById(R.id.weather_brief)).getText().toString());
        assertEquals(detail, ((TextView) tile.findViewById(R.id.weather_detail)).getText().toString());
    }
}
