/*
 * Hosts the radar speed screen: a headless AlertFragment supplies location, alert, traffic and
 * weather data through the RadarView callbacks, and this activity routes each callback to the
 * fragment that shows it. onCreate reads saved settings into RadarConfig, builds the fragments,
 * and registers a receiver for city selection, radar on/off, ACC power and settings broadcasts.
 * The static uiState keeps the screen on SPEED or on exactly one of the weather, traffic or
 * settings panels; enter methods only leave SPEED and returnToSpeed comes back. Callbacks that may
 * arrive off the main thread are posted through the Handler made in onCreate, and onDestroy tears
 * everything down before ending the process.
 */
package com.fennotix.radarspeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fennotix.alert.AlertFragment;
import com.fennotix.alert.GuideFragment;
import com.fennotix.alert.RadarSettingsFragment;
import com.fennotix.alert.RadarView;
import com.fennotix.alert.SpeedFragment;
import com.fennotix.alert.TitleFragment;
import com.fennotix.alert.TrafficFragment;
import com.fennotix.alert.WeatherFragment;
import com.fennotix.anim.AnimUtils;
import com.fennotix.protocol.message.CityInfo;
import com.fennotix.protocol.message.RadarData;
import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;
import com.fennotix.common.RadarConfig;
import com.fennotix.json.TrafficReport;
import com.fennotix.json.Weather;
import com.fennotix.location.LocationProvider;
import com.fennotix.model.FetchResult;
import com.fennotix.model.IndexDetail;
import com.fennotix.model.LocationInfo;
import com.fennotix.net.TextCallback;
import com.fennotix.net.UrlLoader;
import com.fennotix.net.okhttp.OkHttpLoader;
import com.fennotix.util.ControlPowerTool;
import com.fennotix.util.NetworkUtils;
import com.fennotix.util.ThreadPoolUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class RadarActivity extends BaseActivity implements RadarView {
    /**
     * Used as a prefix on every log line from this class, so each message starts with the class
     * name followed by a dash.
     */
    public static final String LOG_TAG=RadarActivity.class.getSimpleName()+"-";

    /**显示主题*/
    public static ThemeMode theme=ThemeMode.LIGHT;

    /**GPS工作模式*/
    public enum GpsMode{
        LOCATED,/**< 已经定位 */
        LOCATING, /**<定位中*/
        OFF,   /**< GPS失去服务  */
        UNKNOWN /**< 未知状态 */
    }

    public enum ThemeMode{
        LIGHT,
        DARK
    }

    enum UiState {
        SPEED,
        TRAFFIC,
        WEATHER,
        PREFERENCE,
    }

    /**
     * Starts null so the first mode passed to setGpsMode always differs from it and is applied.
     */
    private GpsMode gpsMode=null;

    /**Activity状态*/
    private static UiState uiState= UiState.SPEED;

    /**
     * Filled lazily from DeviceInfo the first time a traffic query or report needs it, then
     * reused.
     */
    private String deviceId=null;

    /**Activity是否存活*/
    public static boolean isAlive=false;

    private Context context;
	
    private FragmentManager fragmentManager = null;
	
    private TitleFragment infoFragment = null;
	
    private SpeedFragment speedFragment = null;

    private WeatherFragment weatherFragment=null;

    private TrafficFragment trafficFragment=null;

    private GuideFragment guideFragment=null;

    private RadarSettingsFragment preferenceFragment=null;

    private AlertFragment serviceFragment = null;
	
    private FrameLayout radarContent;
	
    private FrameLayout titleContent = null;

    private FrameLayout speedContent = null;

    private FrameLayout weatherContent=null;

    private FrameLayout trafficContent=null;

    private FrameLayout guideContent=null;

    private FrameLayout preferenceContent=null;

    private ImageView bgImage=null;

    private Handler handler = null;

    /**
     * Registered in setupRadar and unregistered in onDestroy; it handles the actions listed in
     * buildActionFilter.
     */
    private ActionReceiver receiver=new ActionReceiver();

    private SharedPreferences prefs = null;

    /**HTTP客户端*/
    private UrlLoader httpClient;

    /**
     * Set when the "GPS fixed" voice message is spoken and cleared by a delayed task one minute
     * later, so fixes gained and lost within that minute speak only once.
     */
    private boolean gpsFixAnnounced = false;

    /**
     * Kept in a field so the upload response callback can update the same progress dialog into a
     * success or error dialog.
     */
    private SweetAlertDialog dialog;

    /**标记ACC状态*/
    public static boolean isAccOff=false;

    /**
     * Each action is checked with its own if, not else-if, so one intent is tested against every
     * branch; only one can match because the action strings all differ.
     */
    public class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.error(LOG_TAG + "Broadcast on Receive "+action);
            if(action.equals(CityActivity.ACTION_CITY_SELECT)) {
                String city=intent.getStringExtra("city");
                trafficFragment.setCity(city);
            }
            if(action.equals("com.dx.intent.colse_edog")){
                finish();
            }
            if(action.equals("com.dx.intent.close_radar")){
                RadarConfig.enabled=false;
            }
            if(action.equals("com.dx.intent.open_radar")){
                RadarConfig.enabled=true;
            }
            // The isAccOff guard makes repeated ACC_ON broadcasts harmless: tracking and push
            // restart only after a matching ACC_OFF. If serviceFragment is still null the flag
            // stays unchanged and a later broadcast can retry.
            if(action.equals("ACTION_ACC_ON") && isAccOff) {
                if(serviceFragment != null){
                    RadarConfig.applyMode();
                    serviceFragment.startLocationTracking();
                    serviceFragment.initPushService();
                    isAccOff=false;
                }
            }
            // Stops tracking and push and switches the radar off; the flag flips only when
            // serviceFragment exists, so an early ACC_OFF is not lost.
            if(action.equals("ACTION_ACC_OFF") && !isAccOff) {
                if(serviceFragment != null){
                    serviceFragment.stopLocationTracking();
                    serviceFragment.stopPushService();
                    RadarConfig.enabled=false;
                    isAccOff=true;
                }
            }
            if(action.equals("com.fennotix.set_radar_status")) {
                if(preferenceFragment != null){
                    // Any exception from applying the intent is logged here so a bad broadcast
                    // cannot crash the receiver.
                    try {
                        preferenceFragment.applyRadarIntent(intent);
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

            }

        }
    }

    /**
     * Sent from onDestroy; sendPowerOn is sent from loadPreferences at startup, so the two bracket
     * the activity's life.
     */
    public void sendPowerOff(){
        Intent intent=new Intent();
        intent.setAction("landsem.intent.action.RADAR_POWER_OFF");
        sendBroadcast(intent);

    }
    public void sendPowerOn(){
        Intent intent=new Intent();
        intent.setAction("landsem.intent.action.RADAR_POWER_ON");
        sendBroadcast(intent);
    }

    @Override
    public void onIdle(){}

    @Override
    public void showBandType(final int type){
        // Posted to the main-thread Handler because this callback can arrive on a background
        // thread, and fragment views may only be touched on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(speedFragment!=null){
                    speedFragment.showBandType(type);
                }
            }
        });
    }

    @Override
    public void onError(FetchResult result) {
        Logger.logException(result.error);
    }
    @Override
    public void onVehicleInfo(IndexDetail info) {
        // Looks up the device id once and caches it; the log line below still calls DeviceInfo
        // directly.
        if(deviceId == null){
            deviceId=DeviceInfo.getDeviceId(this);
        }
        Logger.error(LOG_TAG+"device id "+DeviceInfo.getDeviceId(this)+" carno "+info.getPlateNumber()+" classno "+info.getClassNo()+" engineno "+info.getEngineNo()+" registno "+info.getRegistNo());
        serviceFragment.getRequestHandler().requestTraffic(deviceId,info);
    }
    @Override
    public void onFixDataUpdate(LocationInfo fixInfo) {
        // A null fix is ignored; otherwise the title bar gets the alert data and switches to ALERT
        // mode, and applyMode must follow setMode for the change to show.
        if(fixInfo != null){
            Logger.debug(LOG_TAG
                    +"onFixDataInfoUpdate "
                            +"lat "+ fixInfo.getLatitude()
                            +" lng "+ fixInfo.getLongitude()
                            +" dir "+ fixInfo.getBearing()
                            +" speed "+ fixInfo.getSpeed()
                            +" speedlimit "+ fixInfo.getSpeedLimit()
                            +" type "+ fixInfo.getWarnType()
                            +" distance "+ fixInfo.getDistance()
            );

            infoFragment.updateAlerts(fixInfo);
            infoFragment.setMode(TitleFragment.DisplayMode.ALERT);
            infoFragment.applyMode();
        }
    }

    @Override
    public void onTrafficInfo(RadarData radarData) {
            // Stores the result, marks submitting, switches to the RESULT state, and then redraws
            // once all state is in place.
            trafficFragment.setRadarData(radarData);
            trafficFragment.setSubmitting(true);
            trafficFragment.setState(TrafficFragment.TrafficState.RESULT);
            trafficFragment.refreshView();

    }

    @Override
    public void onCityInfo(CityInfo cityInfo) {
        if(cityInfo != null){
            Logger.error(LOG_TAG+" weather is "+cityInfo.getWeather()+" temp h is "+cityInfo.getTempHigh()+" temp l is "+cityInfo.getTempLow()
                    +" temph21 is "+cityInfo.getTempHigh2() +" wind "+cityInfo.getWind() +" winds "+cityInfo.getWinds() +" xcz"+ cityInfo.getXcz());
        }
    }

    public void setGpsMode(final GpsMode gm){
        // Only a change of mode is acted on, so repeated reports of the same status do nothing.
        if(gpsMode != gm) {
            Logger.error(LOG_TAG + " GPSMode is " + gm);
            this.gpsMode = gm;
            speedFragment.updateGpsStatus(this.gpsMode);

            switch (gm) {
                case OFF:
                    isGpsReady();
                    break;
                case LOCATED:
                    if (speedFragment != null) {
                        speedFragment.resetSpeed();
                    }
                    if (serviceFragment != null) {
                        if (!gpsFixAnnounced) {
                            // Speaks once per minute at most: the flag blocks repeats and the
                            // delayed task clears it 60 seconds (1000 * 60 ms) later.
                            serviceFragment.sendTtsMessage("GPS定位成功", -1, -1, 0, false);
                            gpsFixAnnounced = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    gpsFixAnnounced = false;
                                }
                            }, 1000 * 60);
                        }
                    }
                    break;
                case LOCATING:
                    if (serviceFragment != null) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onText(final String toastMsg) {
        Toast.makeText(context,toastMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void stopGuide() {}

    @Override
    public void onCityParams(HashMap<String,String> params) {
        trafficFragment.showHints(params);
    }

    @Override
    public void setGuideVisible(boolean visible){
        if(visible){
            guideContent.setVisibility(View.VISIBLE);
        }else{
            guideContent.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onTrafficFailed() {
        trafficFragment.setSubmitting(false);

    }

    @Override
    public void onGpsStatusChanged(int newGpsStatus) {
        // Maps the status code to a mode: 1 → LOCATING, 2 → LOCATED, 0 → OFF. Any other value is
        // ignored and leaves the mode unchanged.
        if(newGpsStatus == 1){
            Logger.error(LOG_TAG+" GPS 定位中");
            setGpsMode(GpsMode.LOCATING);
        }else if(newGpsStatus==2){
            Logger.error(LOG_TAG+" GPS 已定位");
            setGpsMode(GpsMode.LOCATED);
        }else if(newGpsStatus == 0){
            Logger.error(LOG_TAG+" GPS 失去服务 ");
            setGpsMode(GpsMode.OFF);
        }
    }

    @Override
    public void updateFixData(LocationInfo fixInfo) {
        // Each fragment is null-checked because fixes can arrive before initViews has created
        // them.
        if(infoFragment!=null){
            infoFragment.onGpsInfo(fixInfo);
        }
        if(speedFragment != null){
            speedFragment.updateLocation(fixInfo);
        }
    }

    @Override
    public void queryWeather(String cityName) {
        try {
            // The city name is URL-encoded so that non-ASCII names and spaces are valid in the
            // query string.
            String urlNowWeather="http://radar-api.example:8083/weather/nowWeather?cityName="+ URLEncoder.encode(cityName, "utf-8");
            httpClient.load(urlNowWeather, new TextCallback() {
                @Override
                public void onResult(String response) {
                    Logger.warn(LOG_TAG+"response:"+response);
                    // An empty or null response is skipped; otherwise Gson parses it into Weather,
                    // and both the title bar and the weather panel get the same object.
                    if (!TextUtils.isEmpty(response)) {
                        Weather weather = new com.google.gson.Gson().fromJson(response, Weather.class);
                        if (weather != null) {
                            Logger.warn(LOG_TAG+"weather:"+weather.toString());
                            infoFragment.updateWeather(weather);
                            weatherFragment.setWeather(weather);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUploadDone() {
        Toast.makeText(context, DeviceInfo.getResourceString(getResources(),R.string.upload_success),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void uploadTrafficReport(final LocationInfo locationInfo) {
        // Reuses the dialog if it is still on screen; otherwise makes a new non-cancelable one
        // whose cancel button just dismisses it.
        if(dialog==null || !dialog.isShowing()){
            dialog= new SweetAlertDialog(this);
            dialog.setCancelable(false);
            dialog.setCancelText(DeviceInfo.getResourceString(getResources(), R.string.download_cancel));
            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    //取消上报
                    Logger.verbose(LOG_TAG+" cancel downloading");
                    dialog.dismissWithAnimation();
                }
            });
        }

        dialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.traffic_info_submit));
        dialog.getProgressHelper().setBarColor(DeviceInfo.getResourceColor(getResources(), R.color.preferProgressColor));
        // Shows a spinning progress state while the request runs; the response callback replaces
        // it with a success or error state.
        dialog.getProgressHelper().spin();
        dialog.show();
        if(deviceId == null){
            deviceId=DeviceInfo.getDeviceId(this);
        }
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());

        TrafficReport trafficReport =new TrafficReport();

        // The address is the province and city joined with no separator, for example
        // "GuangdongShenzhen".
        trafficReport.setAddress(locationInfo.getProvince()+locationInfo.getCity());
        trafficReport.setLongitude(locationInfo.getLongitude());
        trafficReport.setLatitude(locationInfo.getLatitude());
        trafficReport.setDirection(String.valueOf(locationInfo.getBearing()));
        trafficReport.setSpeedLimit(locationInfo.getSpeedLimit());
        trafficReport.setWarnType(locationInfo.getWarnType());
        trafficReport.setTimeStr(timeStr);

        com.google.gson.Gson gson=new com.google.gson.Gson();
        String trafficReportJson=gson.toJson(trafficReport);
        Logger.error(LOG_TAG+"-trafficReportJson:"+ trafficReportJson);
        try {
            // The whole report is sent as JSON in one URL-encoded query parameter, not in a
            // request body.
            String trafficReportJsonUrl="http://radar-api.example:8083/traffic/reportTrafficWarn?trafficWarnInfo="+URLEncoder.encode(trafficReportJson, "utf-8");
            Logger.error(LOG_TAG+"-UPLOAD_TRAFFIC_WARN_API:"+ trafficReportJsonUrl);
            httpClient.load(trafficReportJsonUrl, new TextCallback() {
                @Override
                public void onResult(String s) {
                    try {
                        // The response must be JSON with "desc" and "code" fields; a missing field
                        // or invalid JSON throws and falls into the catch below.
                        JSONObject jsonObject=new JSONObject(s);
                        String desc=jsonObject.getString("desc");
                        int code=jsonObject.getInt("code");
                        Logger.error(LOG_TAG+"-desc:"+ desc);
                        Logger.error(LOG_TAG+"-code:"+ code);
                        // Code 200 turns the dialog into a success message, and code 4001 into an
                        // error message; with any other code the spinner stays showing.
                        if(code==200){
                            if(dialog!=null && dialog.isShowing()){
                                dialog.setTitleText(desc)
                                        .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm))
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                dialog.setCanceledOnTouchOutside(true);
                            }
                        }
                        if(code==4001) {
                            dialog.setTitleText(desc)
                                    .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm))
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            // Lets the user dismiss the result dialog by tapping outside it, since
                            // the dialog was made non-cancelable.
                            dialog.setCanceledOnTouchOutside(true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(LOG_TAG+"-上报结果出现异常");
                        // Shows the generic submit-error text instead of the server's desc,
                        // because the response could not be read.
                        dialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.traffic_info_submit_ex))
                                .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm))
                                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        dialog.setCanceledOnTouchOutside(true);
                    }
                }
            });

        } catch (Exception e) {
             e.printStackTrace();
        }

    }
    @Override
    public void setTrafficCity(String name) {
        trafficFragment.setCity(name);
    }

    @Override
    public void returnToSpeed() {
        Logger.info(LOG_TAG+"onSpeedEntry UIState is "+uiState);
        // Does nothing when already on SPEED. The WEATHER case falls through into default, which
        // breaks, so only the panel that was open is hidden.
        if(uiState != UiState.SPEED){
            switch (uiState){
                case WEATHER:
                    weatherContent.setVisibility(View.INVISIBLE);
                default:
                    break;
                case TRAFFIC:
                    trafficContent.setVisibility(View.INVISIBLE);
                    break;
                case PREFERENCE:
                    preferenceContent.setVisibility(View.INVISIBLE);
                    break;
            }
            // The state is reset before the speed panel fades in over 300 ms; the title goes back
            // to INFO mode and the guide to HOME mode.
            uiState = UiState.SPEED;
            speedContent.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeIn)
                    .duration(300)
                    .playOn(speedContent);
            infoFragment.setMode(TitleFragment.DisplayMode.INFO);
            infoFragment.applyMode();
            guideFragment.setMode(GuideFragment.DisplayMode.HOME);
            guideFragment.applyMode();


        }
    }

    @Override
    public void requestCityInfo(String cityName) {
        serviceFragment.getRequestHandler().requestCityInfo(cityName);
    }

    @Override
    public void enterWeather() {
        Logger.info(LOG_TAG+"onWeatherEntry UIState is "+uiState);
        // Entry is only allowed from SPEED, so at most one side panel is ever open and the back
        // key always leads to SPEED.
        if(uiState == UiState.SPEED) {
            uiState = UiState.WEATHER;
            // Slides the panel in across its own height, then hides the speed panel; the title
            // switches to NORMAL and the guide to ROOM mode.
            AnimUtils.slideAndFadeIn(weatherContent, 0, weatherContent.getHeight());
            speedContent.setVisibility(View.INVISIBLE);
            weatherFragment.refreshView();
            infoFragment.setMode(TitleFragment.DisplayMode.NORMAL);
            infoFragment.applyMode();
            guideFragment.setMode(GuideFragment.DisplayMode.ROOM);
            guideFragment.applyMode();

        }
    }

    @Override
    public void enterTraffic() {
        Logger.info(LOG_TAG+"onTrafficEntry UIState is "+uiState);
        if(uiState == UiState.SPEED) {
            uiState = UiState.TRAFFIC;
            // Resets the traffic panel to QUERY before it slides in, so a previous result is not
            // shown again.
            trafficFragment.setState(TrafficFragment.TrafficState.QUERY);
            trafficFragment.refreshView();
            AnimUtils.slideAndFadeIn(trafficContent, 0, trafficContent.getHeight());
            speedContent.setVisibility(View.INVISIBLE);
            infoFragment.setMode(TitleFragment.DisplayMode.NORMAL);
            infoFragment.applyMode();
            guideFragment.setMode(GuideFragment.DisplayMode.ROOM);
            guideFragment.applyMode();

        }
    }

    @Override
    public void finish() {
        Logger.warn(LOG_TAG+"finish");
        super.finish();
    }

    @Override
    public void enterPreference() {
        Logger.info(LOG_TAG+"onSettingEntry UIState is "+uiState);
        if(uiState == UiState.SPEED) {
            uiState = UiState.PREFERENCE;
            AnimUtils.slideAndFadeIn(preferenceContent, 0, preferenceContent.getHeight());
            preferenceFragment.refreshView();
            speedContent.setVisibility(View.INVISIBLE);
            infoFragment.setMode(TitleFragment.DisplayMode.NORMAL);
            infoFragment.applyMode();
            guideFragment.setMode(GuideFragment.DisplayMode.ROOM);
            guideFragment.applyMode();

        }
    }

    @Override
    public void handleHome() {
        Logger.info(LOG_TAG+"onHomeEntry");
        // With backKeepsRunning set to 1 the app goes to the background; any other value asks the
        // user through showExitDialog.
        if(RadarConfig.backKeepsRunning == 1){
            moveTaskToBack(false);
        }else{
            showExitDialog();
        }
    }

    @Override
    public boolean isGpsReady() {
        return true;
    }
    @Override
    public boolean onGpsDenied() {
        Toast.makeText(this, DeviceInfo.getResourceString(this.getResources(), R.string.gps_request), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void refreshUiState() {
        // The title shows INFO only on the speed panel and NORMAL on any other panel, matching
        // what the enter and return methods set.
        if(uiState == UiState.SPEED){
            infoFragment.setMode(TitleFragment.DisplayMode.INFO);
            infoFragment.applyMode();
        }else{
            infoFragment.setMode(TitleFragment.DisplayMode.NORMAL);
            infoFragment.applyMode();
        }
    }

    @Override
    public void clearBandType() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(speedFragment!=null){
                    speedFragment.clearBandType();
                }
            }
        });
    }

    @Override
    public LocationInfo currentFixData() {
        // Returns null until the service fragment has finished initializing, so callers must
        // handle a missing fix.
        if(!serviceFragment.initialized){
            return null;
        }
        LocationProvider lf=serviceFragment.getLocationTracker();
        Logger.error(LOG_TAG+"device id "+DeviceInfo.getDeviceId(this)+" lat "+lf.getLocationInfo().getLatitude()+" lng "+lf.getLocationInfo().getLongitude()+" dir "+lf.getLocationInfo().getBearing()+" speed "+lf.getLocationInfo().getSpeed()+" wtype "+lf.getLocationInfo().getWarnType()+" speedlimit "+ lf.getLocationInfo().getSpeedLimit());

        return serviceFragment.getLocationTracker().getLocationInfo();
    }

    @Override
    public void onRadarFailed(){
        showRadarFailDialog();
    }

    @Override
    public void onStatusIdle(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.warn(LOG_TAG+"onCreate");
        super.onCreate(savedInstanceState);
        DeviceInfo.logDisplayMetrics(this);

        this.context = this;
        // Created on the main thread, so runnables posted to it run there; callbacks use it to
        // reach the UI safely.
        handler = new Handler();
        httpClient = new OkHttpLoader();
        setContentView(R.layout.activity_radar);
        isAlive=true;

        Intent intent= getIntent();
        // isRoot is only read from the intent while it is false, so once set true it stays true
        // for the life of the process.
        if(intent != null && !RadarConfig.isRoot){
            RadarConfig.isRoot = intent.getBooleanExtra("isRoot", false);
        }
        int hourOfDay=DeviceInfo.getHourOfDay();
        // Hours 1 to 17 use the light theme, while 0 and 18 to 23 use the dark one; for example
        // hour 17 gives LIGHT and hour 0 gives DARK.
        if(hourOfDay>0 && hourOfDay<18){
            theme=ThemeMode.LIGHT;
        }else{
            theme=ThemeMode.DARK;
        }
        try {
            // Setup runs inside a try so an exception is logged and the activity stays open
            // instead of crashing.
            setupRadar();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.warn(LOG_TAG+"onDestroy");
        ControlPowerTool.writeDogVccStatus(false);
        // Removes pending posts, including the one-minute reset of the GPS announcement, so
        // nothing runs after teardown.
        handler.removeCallbacksAndMessages(null);
        uiState=UiState.SPEED;
        if(serviceFragment !=null && serviceFragment.receiver!=null) {
            unregisterReceiver(serviceFragment.receiver);
        }
        serviceFragment.onDestroy();
        if(infoFragment != null){
            infoFragment.onDestroy();
        }
        if(speedFragment !=null){
            speedFragment.onDestroy();
        }
        if(trafficFragment !=null){
            trafficFragment.onDestroy();
        }
        if(preferenceFragment !=null){
            preferenceFragment.onDestroy();
        }
        if(weatherFragment !=null){
            weatherFragment.onDestroy();
        }
        if(guideFragment !=null){
            guideFragment.onDestroy();
        }
        isAlive=false;
        super.onDestroy();
        // The activity's own receiver is unregistered last, after the service fragment's receiver
        // and the fragments have been torn down.
        if(receiver!=null)
            unregisterReceiver(receiver);

        // The power-off broadcast is sent before System.exit(0), which ends the whole process
        // rather than just this activity.
        sendPowerOff();
        System.exit(0);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // On SPEED the back key goes to the background or shows the exit dialog, as
                // handleHome does; on any side panel it returns to SPEED.
                switch (uiState){
                    case SPEED:
                        if(RadarConfig.backKeepsRunning == 1){
                            moveTaskToBack(false);
                        }else{
                            showExitDialog();
                        }
                        break;
                    case WEATHER:
                        returnToSpeed();
                        break;
                    case TRAFFIC:
                        returnToSpeed();
                        break;
                    case PREFERENCE:
                        returnToSpeed();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Returns false, so the key event is not consumed and still reaches the default handling.
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        Logger.warn(LOG_TAG+"onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.warn(LOG_TAG+"onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.warn(LOG_TAG + "onStart");
        // Turns the watchdog power on at each start; onDestroy turns it off.
        ControlPowerTool.writeDogVccStatus(true);
    }

    @Override
    protected void onStop() {
        Logger.warn(LOG_TAG+"onStop");
        super.onStop();
    }

    /**
     * 判断网络连接是否可用
     *
     * @return true可用, false不可用
     */
    @Override
    public boolean checkNetwork() {
        boolean result=true;
        // When no network is available the user sees a toast and the caller gets false.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            result=false;
            Toast.makeText(this, DeviceInfo.getResourceString(this.getResources(), R.string.connection_empty), Toast.LENGTH_SHORT).show();
        }
        return result;
    }
    @Override
    public void onConnectFail() {
        // Posted to the main thread so the toast can be shown even if the failure is reported from
        // a network thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, DeviceInfo.getResourceString(getResources(), R.string.connection_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onRetryLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, DeviceInfo.getResourceString(RadarActivity.this.getResources(), R.string.retry_later), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setupRadar(){
        // Settings are loaded first, then the fragments are built, and the receiver is registered
        // last so its handlers find the fragments already in place.
        loadPreferences();
        initViews();
        registerReceiver(receiver,buildActionFilter());
        // Goes to the background right after setup only when background start is enabled (1) and
        // the launch was marked as root.
        if(RadarConfig.bgStart == 1 && RadarConfig.isRoot){
            moveTaskToBack(true);
        }
    }


    public IntentFilter buildActionFilter(){
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(CityActivity.ACTION_CITY_SELECT);
        intentFilter.addAction("com.dx.intent.colse_edog");
        intentFilter.addAction("com.dx.intent.close_radar");
        intentFilter.addAction("com.dx.intent.open_radar");
        intentFilter.addAction("ACTION_ACC_ON");
        intentFilter.addAction("ACTION_ACC_OFF");
        intentFilter.addAction("com.fennotix.set_radar_status");
        return intentFilter;
    }

    public void loadPreferences(){
        String imei= DeviceInfo.getImei(this);
        if(imei != null && !imei.isEmpty()){
            try {
                long imei_int=Long.parseLong(imei);
                // A numeric IMEI inside any of these four inclusive ranges turns local fixing off.
                // A non-numeric IMEI throws NumberFormatException, which is logged below and
                // leaves the setting unchanged.
                if(imei_int >= 851021506000011L && imei_int <= 851021506010001L
                        || imei_int >= 851031507000011L && imei_int <= 851031507052001L
                        || imei_int >= 851031509000011L && imei_int <= 851031509010001L
                        || imei_int >= 851181510000011L && imei_int <= 851181510051001L ){
                    RadarConfig.localFixEnabled =false;
                }

            } catch (Exception e) {
                Log.wtf(LOG_TAG, e);
            }
        }

        sendPowerOn();

        prefs=getSharedPreferences("radar_status_pref", MODE_PRIVATE);
        // Each value falls back to the given default when its key was never saved; for example a
        // fresh install gets radarMute 40 and speedMute 120.
        RadarConfig.radarStatus=prefs.getInt("radar_status", RadarConfig.cityAreaType);
        RadarConfig.radarMute=prefs.getInt("radar_mute", 40);
        RadarConfig.alertMode=prefs.getInt("alert_mode", RadarConfig.safeAreaType);
        RadarConfig.autoBootSetting=prefs.getInt("auto_boot", RadarConfig.autoBoot);
        RadarConfig.radarSetting=prefs.getInt("radar", RadarConfig.radarSwitch);
        RadarConfig.edogSetting=prefs.getInt("edog", RadarConfig.edogSwitch);

        RadarConfig.edogMute=prefs.getInt("edog_mute", -2);
        RadarConfig.speedMute=prefs.getInt("speed_mute", 120);
        // applyMode runs on the thread pool so the main thread is not blocked while it applies the
        // loaded settings.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                RadarConfig.applyMode();
            }
        });

    }


    public void initViews(){

        fragmentManager=getSupportFragmentManager();
        // The service fragment is found by the tag "service" so a recreated activity reuses it. It
        // is added with no container, so it has no view and only provides data.
        serviceFragment=(AlertFragment)fragmentManager.findFragmentByTag("service");
        if(serviceFragment==null){
            serviceFragment=new AlertFragment();
            fragmentManager.beginTransaction().add(serviceFragment, "service").commit();
        }

        bgImage=(ImageView)findViewById(R.id.radarBg);
        // A backgroundStyle of 0 picks the first dark background; any other value picks the
        // second.
        if(RadarConfig.backgroundStyle==0){
            bgImage.setImageBitmap(DeviceInfo.loadBitmap(this,R.drawable.bgdark));
        }else{
            bgImage.setImageBitmap(DeviceInfo.loadBitmap(this, R.drawable.bgdark1));
        }
        radarContent=(FrameLayout)findViewById(R.id.radarContent);
        titleContent=(FrameLayout)findViewById(R.id.titleContent);
        speedContent=(FrameLayout)findViewById(R.id.speedContent);
        weatherContent=(FrameLayout)findViewById(R.id.weatherContent);
        trafficContent=(FrameLayout)findViewById(R.id.trafficContent);
        guideContent=(FrameLayout)findViewById(R.id.guideContent);
        preferenceContent=(FrameLayout)findViewById(R.id.preferenceContent);

        // The visible fragments are made fresh and swapped into their containers each time, unlike
        // the tagged service fragment.
        infoFragment=new TitleFragment();
        fragmentManager.beginTransaction().replace(R.id.titleContent, infoFragment).commit();
        // When the title is shown, the content and settings panels get a 65dp top margin converted
        // to pixels and rounded; for example density 1.5 gives (int)(97.5 + 0.5) = 98 px.
        if(RadarConfig.showTitle ==0){
            titleContent.setVisibility(View.GONE);
        }else{
            float ratio=getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams params =new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.topMargin=(int)(65*ratio + 0.5f);
            radarContent.setLayoutParams(params);
            preferenceContent.setLayoutParams(params);
        }

        speedFragment=new SpeedFragment();
        fragmentManager.beginTransaction().replace(R.id.speedContent, speedFragment).commit();

        weatherFragment=new WeatherFragment();
        fragmentManager.beginTransaction().replace(R.id.weatherContent, weatherFragment).commit();

        trafficFragment=new TrafficFragment();
        fragmentManager.beginTransaction().replace(R.id.trafficContent, trafficFragment).commit();

        guideFragment=new GuideFragment();
        fragmentManager.beginTransaction().replace(R.id.guideContent,guideFragment).commit();

        preferenceFragment=new RadarSettingsFragment();
        fragmentManager.beginTransaction().replace(R.id.preferenceContent, preferenceFragment).commit();

    }


    public void showRadarFailDialog(){
        SweetAlertDialog dialog=new SweetAlertDialog(this);
        dialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.radar_tips));
        dialog.setContentText(DeviceInfo.getResourceString(getResources(), R.string.radar_fail));
        dialog.setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm));
        // The dialog cannot be dismissed by back or by tapping outside, so the only way out is the
        // confirm button, which ends the process.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                System.exit(0);
            }
        });
        dialog.show();
    }

    public void showExitDialog(){
        SweetAlertDialog dialog =new SweetAlertDialog(this);
        dialog.setTitleText(DeviceInfo.getResourceString(getResources(),R.string.home_tips));
        dialog.setContentText(DeviceInfo.getResourceString(getResources(),R.string.home_content));
        dialog.setConfirmText(DeviceInfo.getResourceString(getResources(),R.string.home_finish));
        dialog.setCancelText(DeviceInfo.getResourceString(getResources(),R.string.home_background));
        // Unlike the radar-failure dialog this one can be dismissed, which leaves the app running
        // as it was.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                // Confirm finishes the activity, which leads to onDestroy and the process exit
                // there; cancel only sends the task to the background.
                finish();
            }
        });

        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                moveTaskToBack(false);
            }
        });

        dialog.show();
    }

}
