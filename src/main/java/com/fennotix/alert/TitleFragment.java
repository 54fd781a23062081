/*
 * Runs the title bar: a clock, Gregorian and lunar date lines, a weather notice with an icon, the
 * current speed, and alert and speed-limit icons, shown through one of three layouts picked by
 * DisplayMode. onCreateView inflates the layout, then onActivityCreated binds the views and starts
 * the clock. ClockTask reposts itself every minute on handler until onGpsInfo gets a GPS time,
 * which stops it and reads the date fields once from that time. Date texts are built on a pool
 * thread and sent back to handler as messages 1 (lunar) and 2 (Gregorian). setMode must be called
 * before applyMode, and the mode also decides whether onGpsInfo shows the speed.
 */
package com.fennotix.alert;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;
import com.fennotix.json.LifeStyle;
import com.fennotix.json.Weather;
import com.fennotix.model.LocationInfo;
import com.fennotix.radarspeed.R;
import com.fennotix.trafficfacility.TrafficFacilityMap;
import com.fennotix.util.LocationFormatter;
import com.fennotix.util.LunarCalendar;
import com.fennotix.util.ThreadPoolUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/***
 * 标题栏Fragment：显示时间、日期、天气、车速及预警信息
 */
public class TitleFragment extends BaseFragment {
    private static final String TAG = TitleFragment.class.getSimpleName() + "-";
    private LunarCalendar lunarCalendar = null;
    /**
     * Stays null until the first GPS fix that carries a time; once set, later fixes update only
     * the time text and never the date fields again.
     */
    private Calendar gpsCalendar = null;

    private DisplayMode mode;
    private View rootView;
    private TextView speedValueText;
    private FrameLayout normalLayout;

    private FrameLayout alertLayout;
    private TextView alertText;
    private ImageView alertIcon;
    private ImageView speedLimitIcon;

    private FrameLayout infoLayout;
    private TextView speedLabelText;
    private TextView gregorianText;
    private TextView lunarText;
    private TextView weatherNoticeText;
    private ImageView weatherIcon;
    private TextView timeText;

    private  ImageView homeImage;
    private  ImageView homeImageSecond;

    private int speed = 0;
    /**
     * The four date fields hold a 0-based month and a dayOfWeek where 1 means Sunday; the pool
     * thread in scheduleDateTexts reads them when it wakes.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    private int dayOfWeek;
    private int placeholder = 0;

    private NormalModeTask normalModeTask = null;
    private ClockTask clockTask = null;

    /**
     * The date fields start from the device clock, so the date texts have values even if no GPS
     * time ever arrives.
     */
    public TitleFragment() {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DATE);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * An existing ClockTask is reused, so after onDestroyView removed its callbacks the next view
     * gets the same task posted again; the first tick runs as soon as the handler's queue reaches
     * it.
     */
    private void startClock() {
        if (clockTask == null) {
            clockTask = new ClockTask();
        }

        handler.post(clockTask);

        // The date texts show up only about 30 seconds later, after the sleep in
        // scheduleDateTexts.
        scheduleDateTexts();

        if (normalModeTask == null) {
            normalModeTask = new NormalModeTask();
        }
    }

    private void bindViews() {

        normalLayout = (FrameLayout) rootView.findViewById(R.id.title_normal_fl);
        speedValueText = (TextView) rootView.findViewById(R.id.title_speed);

        // This shows until the first location fix in NORMAL mode replaces it.
        speedValueText.setText("0 km/h");

        alertLayout = (FrameLayout) rootView.findViewById(R.id.title_alert_fl);
        alertIcon = (ImageView) rootView.findViewById(R.id.title_alert_img);
        alertText = (TextView) rootView.findViewById(R.id.title_alert_txt);
        speedLimitIcon = (ImageView) rootView.findViewById(R.id.title_speedlimit_img);

        infoLayout = (FrameLayout) rootView.findViewById(R.id.title_info_fl);
        speedLabelText = (TextView) rootView.findViewById(R.id.title_speed_txt);
        gregorianText = (TextView) rootView.findViewById(R.id.title_gregorian_txt);
        lunarText = (TextView) rootView.findViewById(R.id.title_lunar_txt);
        weatherNoticeText = (TextView) rootView.findViewById(R.id.title_weather_notice);
        weatherIcon = (ImageView) rootView.findViewById(R.id.title_weather_icon);
        timeText = (TextView) rootView.findViewById(R.id.title_time_txt);

        // Only the alert and normal layouts are hidden here; the info layout keeps its layout
        // visibility until applyMode runs.
        alertLayout.setVisibility(View.INVISIBLE);
        normalLayout.setVisibility(View.INVISIBLE);

        homeImage = (ImageView) rootView.findViewById(R.id.title_home_img);
        // Both home images lead to listener.handleHome; while no listener is set, a click does
        // nothing.
        homeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( listener != null ) {
                    listener.handleHome();
                }
            }
        });

        homeImageSecond = (ImageView) rootView.findViewById(R.id.title_home_img2);
        homeImageSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( listener != null ) {
                    listener.handleHome();
                }
            }
        });
    }

    /**
     * The month passed to setSolarDate stays 0-based, but the solar term and festival lookups get
     * month + 1. For example, month 2 and day 5 give setSolarDate(year, 2, 5) and
     * getSolarTermText(year, 3, 5). The result is the lunar date, a line break, then the solar
     * term followed by the festival. Any exception is logged, and the lunar line is then set to an
     * empty string.
     */
    private String buildLunarText() {
        Logger.error(TAG + "year is " + year + " month is " + month + " day is " + dayOfMonth);
        String lunatText = "";
        try {
            if (lunarCalendar == null) {
                lunarCalendar = new LunarCalendar();
            }
            lunarCalendar.setSolarDate(year, month, dayOfMonth);
            lunarCalendar.computeLunarDate();
            lunarCalendar.computeLunarDetails();

            lunatText = lunarCalendar.getLunarDateText() + "\n" + lunarCalendar.getSolarTermText(year, month + 1, dayOfMonth) + lunarCalendar.getFestivalText(year, month + 1, dayOfMonth);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return lunatText;
    }

    private String buildGregorianText() {
        // Calendar.DAY_OF_WEEK：1为星期天
        String currentDay = String.valueOf(dayOfWeek);

        // dayOfWeek 1 to 7 becomes the matching Chinese day character; any other value would show
        // as its digit.
        if ("1".equals(currentDay)) {
            currentDay = "天";
        } else if ("2".equals(currentDay)) {
            currentDay = "一";
        } else if ("3".equals(currentDay)) {
            currentDay = "二";
        } else if ("4".equals(currentDay)) {
            currentDay = "三";
        } else if ("5".equals(currentDay)) {
            currentDay = "四";
        } else if ("6".equals(currentDay)) {
            currentDay = "五";
        } else if ("7".equals(currentDay)) {
            currentDay = "六";
        }

        // The month is printed 1-based: month 0, day 9 and dayOfWeek 2 give the year followed by
        // "-1-9 星期一".
        return year + "-" + (month + 1) + "-" + dayOfMonth + " 星期" + currentDay;
    }

    /**
     * The sleep runs on a pool thread, so the UI thread is not blocked, and the texts are built
     * when it ends. A GPS date set during the wait is therefore the one shown. An interrupt only
     * ends the wait early; the texts are still sent.
     */
    public void scheduleDateTexts() {
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30 * 1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The Gregorian text (message 2) is sent before the lunar one (message 1), and
                // handler shows them in that order.
                Message message = new Message();
                message.what = 2;
                // Each message carries its own Bundle, as two of these runs can overlap.
                message.getData().putString("gregorian", buildGregorianText());
                handler.sendMessage(message);

                message = new Message();
                message.what = 1;
                message.getData().putString("lunar", buildLunarText());
                handler.sendMessage(message);
            }
        });
    }

    @Override
    protected void onRestoreViewState(Bundle savedInstanceState) {
        super.onRestoreViewState(savedInstanceState);

        // This runs from super.onActivityCreated, before bindViews; while weatherNoticeText is
        // still null, the saved notice is dropped.
        if (weatherNoticeText != null) {
            weatherNoticeText.setText(savedInstanceState.getString("weather_notice"));
        }
    }

    public void setMode(DisplayMode mode) {
        this.mode = mode;
    }

    /**
     * A GPS fix with a nonzero time stops the local clock and writes its own time. A fix from
     * another source restarts the clock only if GPS had stopped it. The speed is written only in
     * NORMAL mode, whatever the source. Any exception, such as one from views that are not yet
     * bound, is printed and then ignored.
     */
    public void onGpsInfo(LocationInfo location) {
        try {
            if (location.getSource() == LocationInfo.LocationType.GPS) {

                // 有GPS时间时停止本地时钟，改用GPS时间
                if (location.getTime() != 0) {
                    if (clockTask != null) {
                        handler.removeCallbacks(clockTask);
                        clockTask = null;
                    }

                    long currentTime = location.getTime();

                    timeText.setText(LocationFormatter.formatTime(currentTime));

                    // Only the first GPS time sets the date fields and schedules new date texts;
                    // if the day changes later, the date lines keep the old date.
                    if (gpsCalendar == null) {
                        gpsCalendar = Calendar.getInstance();
                        gpsCalendar.setTimeInMillis(currentTime);

                        year = gpsCalendar.get(Calendar.YEAR);
                        month = gpsCalendar.get(Calendar.MONTH);
                        dayOfMonth = gpsCalendar.get(Calendar.DATE);
                        dayOfWeek = gpsCalendar.get(Calendar.DAY_OF_WEEK);

                        scheduleDateTexts();
                    }
                }
            } else {
                // A new task is posted only when the field is null, so the clock never runs twice.
                if (clockTask == null) {
                    clockTask = new ClockTask();
                    handler.post(clockTask);
                }

            }


            if (mode == DisplayMode.NORMAL) {
                // The speed is truncated toward zero; a stop shows 0.
                this.speed = (int) location.getSpeed();
                speedValueText.setText(speed + " km/h");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing changes when the life-style JSON is empty or parses to an empty list. The notice is
     * written only when an entry of type "cw" exists, but the icon is still chosen even without
     * one.
     */
    public void updateWeather(Weather weather) {
        /***
         * 生活指数
         * cw:洗车指数
         */
        String lifeStyleJson = weather.getLifeStyle();
        if (!TextUtils.isEmpty(lifeStyleJson)) {
            Logger.warn(TAG + "lifeStyleJson:" + lifeStyleJson);

            Gson gson = new Gson();
            List<LifeStyle> lifeStyles = gson.fromJson(lifeStyleJson, new TypeToken<List<LifeStyle>>() {
            }.getType());

            Logger.warn(TAG + "lifeStyles:" + lifeStyles);
            if (lifeStyles != null && lifeStyles.size() != 0) {
                LifeStyle l = null;
                for (LifeStyle lifeStyle : lifeStyles) {
                    // Only the first "cw" entry is used.
                    if ("cw".equals(lifeStyle.getType())) {
                        l = lifeStyle;
                        break;
                    }
                }

                Logger.warn("l:" + l);
                if (l != null) {
                    String washText = l.getBrf() + DeviceInfo.getResourceString(getResources(), R.string.wash_car);
                    // The notice has three lines: the condition text, the current temperature with
                    // ℃, and the car-wash brief joined to the wash_car string.
                    weatherNoticeText.setText(weather.getCond_text() + "\n" + weather.getTmp_current() + "℃\n" + washText);
                }

                // 根据天气描述选择图标
                int weatherIconId = 0;
                String weatherCondition = weather.getCond_text();
                // The first keyword that matches wins, so the order matters. A condition
                // containing both "雷" and "雨" takes the thunder icon, and "冰雹" is checked before
                // "冰" so hail gets its own icon.
                if (weatherCondition.contains("晴")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_front;
                } else if (weatherCondition.contains("云")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_uneven;
                } else if (weatherCondition.contains("雷") || weatherCondition.contains("台风")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_hud_turn_branch_right;
                } else if (weatherCondition.contains("雨")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_btn_zoom_out_normal_night;
                } else if (weatherCondition.contains("雪")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_fullview_prj_right_selector_night;
                } else if (weatherCondition.contains("雾")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_enlargeroadmap_distance;
                } else if (weatherCondition.contains("冰雹")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_net_refresh_newbie;
                } else if (weatherCondition.contains("冰")) {
                    weatherIconId = com.baidu.navisdk.R.drawable.nsdk_drawable_rg_bg_space_search_catalog_prj_night;
                }

                // When no keyword matches, the id stays 0 and the icon shown before is kept.
                if (weatherIconId != 0) {
                    weatherIcon.setImageResource(weatherIconId);
                }
            } else {
                Logger.warn(TAG + "lifeStyles is null");
            }
        }
    }

    /**
     * NONE changes no visibility. homeImageSecond is shown in NORMAL, hidden in INFO, and left as
     * it is in ALERT.
     */
    public void applyMode() {
        switch (mode) {
            case ALERT:
                alertLayout.setVisibility(View.VISIBLE);

                normalLayout.setVisibility(View.INVISIBLE);

                infoLayout.setVisibility(View.INVISIBLE);
                break;
            case NORMAL:
                normalLayout.setVisibility(View.VISIBLE);

                infoLayout.setVisibility(View.INVISIBLE);
                alertLayout.setVisibility(View.INVISIBLE);

                homeImageSecond.setVisibility(View.VISIBLE);
                break;
            case INFO:
                infoLayout.setVisibility(View.VISIBLE);

                normalLayout.setVisibility(View.INVISIBLE);
                alertLayout.setVisibility(View.INVISIBLE);

                homeImageSecond.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveViewState(Bundle outState) {
        super.onSaveViewState(outState);
        if (weatherNoticeText != null) {
            // The key "weather_notice" is the one onRestoreViewState reads back.
            outState.putString("weather_notice", weatherNoticeText.getText().toString());
        }
    }

    /**
     * The warn type is parsed as an integer and looked up as an index into
     * TrafficFacilityMap.facilityIcons; a negative index hides the icon. A type string that does
     * not parse throws into the catch, which also skips the speed-limit step below.
     */
    public void updateAlerts(LocationInfo location) {
        try {
            if (location.getWarnType() == null) {// 预警类型
                alertIcon.setVisibility(View.GONE);
            } else {
                Logger.error(TAG + " info wtype " + location.getWarnType());
                int key = TrafficFacilityMap.getInstance().findTypeIndex(Integer.valueOf(location.getWarnType()));
                if (key >= 0) {
                    alertIcon.setVisibility(View.VISIBLE);
                    alertIcon.setImageResource(TrafficFacilityMap.facilityIcons[key]);

                    // Only indices 0 to 6 get the distance line (a resource string, the distance,
                    // then the meter unit); higher indices clear the text.
                    if (key <= 6) {
                        alertText.setText(DeviceInfo.getResourceString(getResources(), com.baidu.navisdk.R.color.nsdk_color_download_tab_bar) + " " + location.getDistance() + " " + DeviceInfo.getResourceString(getResources(), R.string.alert_meter));
                    } else {
                        alertText.setText("");
                    }

                } else {
                    alertIcon.setVisibility(View.GONE);
                }
            }

            if (location.getSpeedLimit() == null) { // 限速
                speedLimitIcon.setVisibility(View.GONE);
            } else {
                // A limit of 0 hides the icon, like a missing limit; any other value is looked up
                // in speedLimitIcons, and a negative key hides it too.
                int speedKey = Integer.valueOf(location.getSpeedLimit());
                if (speedKey != 0) {
                    int key = TrafficFacilityMap.getInstance().findSpeedLimitKey(speedKey);
                    if (key >= 0) {
                        speedLimitIcon.setVisibility(View.VISIBLE);
                        speedLimitIcon.setImageResource(TrafficFacilityMap.speedLimitIcons[key]);
                    } else {
                        speedLimitIcon.setVisibility(View.GONE);
                    }
                } else {
                    speedLimitIcon.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super runs first, and views are bound before startClock, so the messages and clock ticks
        // it queues find the views set.
        super.onActivityCreated(savedInstanceState);
        bindViews();
        startClock();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_title, container, false);
        return rootView;
    }

    /** The clock stops with its view; startClock starts it again with the next one. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(clockTask);
    }

    /**
     * NONE is the only value applyMode ignores.
     */
    public enum DisplayMode {
        ALERT,
        NORMAL,
        INFO,
        NONE
    }

    /**
     * The format is chosen on each tick, so a change to the 24-hour setting shows at the next
     * minute. The 12-hour pattern has no AM/PM marker: 14:05 shows as 02:05.
     */
    private class ClockTask implements Runnable {

        @Override
        public void run() {

            try {

                final DateFormat format;
                if (android.text.format.DateFormat.is24HourFormat(TitleFragment.this.context.getApplicationContext())) {
                    format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                } else {
                    format = new SimpleDateFormat("hh:mm", Locale.getDefault());
                }

                timeText.setText(format.format(new Date()));

                // Reposting through the field rather than through this lets onGpsInfo stop the
                // chain by removing that field's callbacks and setting it to null.
                TitleFragment.this.handler.postDelayed(clockTask, 60000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When run, it only asks the listener to refresh the UI state, and does nothing while no
     * listener is set.
     */
    private class NormalModeTask implements Runnable {

        @Override
        public void run() {
            Logger.error(TAG + "Delay enter normal mode");
            if (listener != null) {
                listener.refreshUiState();
            }
        }
    }
    /**
     * This Handler uses the Looper of the thread that creates the fragment, so the pool thread's
     * messages update views on that thread. The null checks drop a message that arrives before
     * bindViews.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if ( lunarText != null ) {
                        lunarText.setText(msg.getData().getString("lunar"));
                    }
                    break;
                case 2:
                    if ( gregorianText != null ) {
                        gregorianText.setText(msg.getData().getString("gregorian"));
                    }
                    break;
                default:
                    break;
            }

        }

    };
}
