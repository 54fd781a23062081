/*
 * Runs a vehicle violation lookup screen with two panels, a query form and a result panel, chosen
 * by the state given to setState when refreshView is called. The plate prefix comes from a bottom
 * popup with a province wheel and a letter wheel. The city text arrives through setCity, and
 * showHints decides which optional number fields take part in a query. A submit tap validates
 * those fields, fills one reused IndexDetail and hands it to the listener. The submit button's
 * progress value gates submits: the listener reports back through setSubmitting, and a later
 * refreshView with QUERY resets the button to idle. The result panel is inflated from a stub on
 * the first RESULT entry and filled from the latest setRadarData.
 */
package com.fennotix.alert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.dd.CircularProgressButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.fennotix.adapter.ViolationAdapter;
import com.fennotix.protocol.message.RadarData;
import com.fennotix.model.IndexDetail;
import com.fennotix.radarspeed.CityActivity;
import com.fennotix.radarspeed.R;
import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

public class TrafficFragment extends BaseFragment {
    private static final String TAG = TrafficFragment.class.getSimpleName() + "-";
    //车牌字母，只使用第一组
    private static final String[][] SHORT_LETTERS = {{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"}
    };
    /**
     * Index order must match provinceWheel positions, since the confirm handler maps the wheel's
     * current item straight into this array.
     */
    private static final String[]PROVINCE_NAMES = new String[]{"京", "沪", "津", "渝", "冀", "晋", "蒙", "辽",
            "吉", "黑", "苏", "浙", "皖", "闽", "赣", "鲁", "豫", "鄂", "湘", "粤", "桂", "琼", "川", "贵",
            "云", "藏", "陕", "甘", "青", "宁", "新"};
    /**
     * Chooses which panel refreshView shows: the query form or the violation result.
     */
    public enum TrafficState{
        QUERY, RESULT
    }
    private LinearLayout queryLayout = null;
    private FrameLayout violationLayout = null;
    private RelativeLayout noneLayout = null;
    private RelativeLayout resultLayout = null;
    private ListView violationList;
    private ViolationAdapter violationAdapter;
    private View rootView;
    private TextView listTitleView;
    private TextView violationCountView;
    private TextView scoreView;
    private TextView moneyView;
    private CircularProgressButton submitButton;
    private MaterialEditText cityInput;
    private MaterialEditText carNoInput;
    private MaterialEditText classNoInput;
    private MaterialEditText registNoInput;
    private MaterialEditText engineNoInput;
    private TextView carShortView;
    /**
     * Created once per onCreateView and overwritten field by field on each submit, so the listener
     * receives the same object every time.
     */
    private IndexDetail trafficQuery;
    /**
     * Holds the untrimmed name only until the handler runs, which replaces it with the part before
     * the first "市".
     */
    private String cityName;
    /**
     * One empty Bundle attached to every city message; handleMessage reads only msg.what, never
     * this data.
     */
    private Bundle messageData;
    /**
     * Created with no explicit Looper inside onCreateView, so messages from setCity are handled on
     * the thread that ran onCreateView, after setCity has returned.
     */
    private Handler handler;
    private LayoutInflater inflater;
    private PopupWindow popup;
    private WheelView provinceWheel;
    private WheelView carShortWheel;
    /**
     * True from the start to the end of a province wheel drag; item changes reported in between do
     * not rebuild the letter wheel.
     */
    private boolean wheelScrolling = false;

    private TextView cancelView;
    private TextView confirmView;


    /**
     * Inflated at most once, by initViolationViews; until then violationLayout stays null.
     */
    private ViewStub violationStub;
    private RadarData trafficResult;
    /**
     * Kept apart from trafficResult so initViolationViews can feed it to a new adapter; null
     * leaves both result subpanels hidden.
     */
    private List<RadarData.ViolationRecord> violations;
    /**
     * Null until setState is called; refreshView switches on it directly.
     */
    private TrafficState state;

    /**
     * Shows the panel for the current state. The state must be set first; a null state throws when
     * the switch unboxes it. For RESULT, setRadarData should come first: each entry fills the
     * result panel from the latest call.
     */
    public void refreshView() {
        switch (state) {
            case RESULT:
                Logger.info(TAG + "onTrafficResultEntry");
                // The violation views are inflated on first entry to RESULT and filled on every one.
                initViolationViews();
                // INVISIBLE rather than GONE, so the hidden query form keeps its space in the
                // layout.
                violationLayout.setVisibility(View.VISIBLE);
                queryLayout.setVisibility(View.INVISIBLE);

                // The slide runs after the panel is made visible, so the panel is seen moving in
                // over 300 ms.
                YoYo.with(Techniques.SlideInDown).duration(300).playOn(violationLayout);
                break;
            case QUERY:
                Logger.info(TAG + "onTrafficQueryEntry");
                // Null before the first RESULT entry, because the stub has not been inflated yet.
                if (violationLayout != null) {
                    violationLayout.setVisibility(View.INVISIBLE);
                }
                // Submit taps only go through at idle progress, so resetting here lets a new query
                // be sent after a success or while a spinner is still showing.
                submitButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                queryLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
    public void setState(TrafficState state) {
        this.state = state;
    }
    /**
     * trafficResult must be non-null. The violation list is cached separately so the adapter can
     * be fed when RESULT is entered.
     */
    public void setRadarData(RadarData trafficResult) {
        this.trafficResult = trafficResult;
        this.violations = trafficResult.getViolationList();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View.OnClickListener clickListener;
        View.OnTouchListener touchListener;
        trafficQuery = new IndexDetail();
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_traffic, container, false);

        queryLayout = (LinearLayout) rootView.findViewById(R.id.traffic_query_fl);
        submitButton = (CircularProgressButton) rootView.findViewById(R.id.traffic_summit_btn);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, taps change nothing, not even the button's error look.
                if (listener != null) {
                    Logger.error(TAG + " submit button progress is " + submitButton.getProgress());
                    //失败状态时先重置按钮进度
                    if (submitButton.getProgress() == CircularProgressButton.ERROR_STATE_PROGRESS) {
                        // Clearing the error look before the idle check below lets the first tap
                        // after a failed query submit at once, with no extra tap.
                        submitButton.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                    }
                    // Only idle progress submits. This blocks a second query while one is
                    // running or after success.
                    if (listener.checkNetwork() && submitButton.getProgress() == CircularProgressButton.IDLE_STATE_PROGRESS) {
                        //没有进度时
                        try {
                            // The query goes out when every enabled optional field is non-empty;
                            // each empty one is checked and shaken. If none are enabled, validated
                            // stays false and nothing is sent.
                            boolean validated = classNoInput.isEnabled() || engineNoInput.isEnabled() || registNoInput.isEnabled();
                            // validateInput is called before the && so it runs for every enabled
                            // field. For example, with class number empty and engine number
                            // filled, validated turns false, but the engine field is still checked
                            // and every empty field shakes, not only the first one.
                            if (classNoInput.isEnabled()) {
                                validated = validateInput(classNoInput) && validated;
                            }
                            if (engineNoInput.isEnabled()) {
                                validated = validateInput(engineNoInput) && validated;
                            }
                            if (registNoInput.isEnabled()) {
                                validated = validateInput(registNoInput) && validated;
                            }
                            if (validated) {
                                //加载进度条
                                submitButton.setIndeterminateProgressMode(true);
                                // From here the progress is not idle, so further taps are ignored
                                // until setSubmitting(false) sets the error look or
                                // refreshView(QUERY) resets it.
                                submitButton.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

                                // The plate is the prefix text followed by the typed number, so
                                // "粤B" plus "12345" gives "粤B12345".
                                trafficQuery.setPlateNumber(carShortView.getText() + carNoInput.getText().toString());
                                // The text of disabled fields is read too, so a field that
                                // showHints left off is sent with whatever text it holds, possibly
                                // empty.
                                trafficQuery.setClassNo(classNoInput.getText().toString());
                                trafficQuery.setEngineNo(engineNoInput.getText().toString());
                                trafficQuery.setRegistNo(registNoInput.getText().toString());
                                listener.onVehicleInfo(trafficQuery);
                            }


                        } catch (Exception e) {
                            // Any exception from validation or the listener is logged and
                            // swallowed, so the tap ends quietly.
                            Logger.logException(e);
                        }

                    }
                }
            }
        };
        submitButton.setOnClickListener(clickListener);

        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift opens the city screen, so one tap starts one activity
                // rather than one per touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(getActivity(), CityActivity.class);
                    startActivity(intent);
                }
                // Returning true consumes every touch, so the EditText's own touch handling never
                // runs and the city text only changes through setCity.
                return true;
            }
        };
        cityInput = (MaterialEditText) rootView.findViewById(R.id.traffic_city);
        cityInput.setOnTouchListener(touchListener);
        carNoInput = (MaterialEditText) rootView.findViewById(R.id.traffic_carno);

        classNoInput = (MaterialEditText) rootView.findViewById(R.id.traffic_classno);
        registNoInput = (MaterialEditText) rootView.findViewById(R.id.traffic_registno);
        engineNoInput = (MaterialEditText) rootView.findViewById(R.id.traffic_engineno);


        carShortView = (TextView) rootView.findViewById(R.id.traffic_carnoshort);
        // The prefix text starts at this fixed value. It is not tied to the wheel positions until
        // the user confirms in the popup.
        carShortView.setText("粤B");
        carShortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCarShortPopup();

            }
        });

        // Submits stay blocked until showHints enables at least one optional field, since
        // validated starts out false when none are enabled.
        disableOptionalInputs();
        messageData = new Bundle();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The only message type, sent by setCity.
                    case 1:
                        if (cityName != null) {
                            //去掉XX市
                            int index = cityName.indexOf("市");
                            // Only the part before the first "市" is kept, so "广州市" becomes "广州".
                            // Index 0 is skipped, so a name that starts with "市" is left whole.
                            if (index > 0) {
                                cityName = cityName.substring(0, index);
                            }
                            //输入城市名称
                            cityInput.setText(cityName);
                            // Moves input to the plate number once the city is filled.
                            carNoInput.requestFocus();
                        }
                        break;
                }
            }

        };
        // The activity's inflater is stored here; the onCreateView parameter of the same name is
        // used only for the fragment's root view.
        this.inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the view becomes the popup's own content, not a child of
        // the fragment layout.
        View carShortSelect = this.inflater.inflate(R.layout.popup_carshortwheel, null);
        //全宽显示，点击其他地方不消失
        popup = new PopupWindow(carShortSelect,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // Lets the popup window resize when a soft keyboard opens.
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        popup.setTouchable(true);
        popup.setOutsideTouchable(false);

        popup.setAnimationStyle(R.style.PopupAnimation);
        cancelView = (TextView) carShortSelect.findViewById(R.id.traffic_carshort_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCarShortPopup();
            }
        });
        confirmView = (TextView) carShortSelect.findViewById(R.id.traffic_carshort_confirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Logger.error(TAG + " city index " + provinceWheel.getCurrentItem()
                            + " carshort index " + carShortWheel.getCurrentItem());
                    // The wheel positions index straight into the two arrays, so the province
                    // wheel's order must match PROVINCE_NAMES. A position out of range throws,
                    // gets logged, and leaves the prefix text unchanged.
                    carShortView.setText(PROVINCE_NAMES[provinceWheel.getCurrentItem()]
                            + SHORT_LETTERS[0][carShortWheel.getCurrentItem()]);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                // Runs after the try, so the popup closes and the submit button returns even when
                // the lookup fails.
                dismissCarShortPopup();
            }
        });
        provinceWheel = (WheelView) carShortSelect.findViewById(R.id.traffic_wheel_city);
        provinceWheel.setVisibleItems(3);
        provinceWheel.setWheelForeground(R.xml.traffic_wheel_val_shape);
        provinceWheel.setShadowColor(getActivity().getResources().getColor(R.color.trafficWheelShadowStartColor),
                getActivity().getResources().getColor(R.color.trafficWheelShadowMiddleColor),
                getActivity().getResources().getColor(R.color.trafficWheelShadowEndColor));
        // The province wheel shows 3 rows at a time, with the same foreground and shadow colours
        // that setupWheel gives the letter wheel.
        provinceWheel.setViewAdapter(new ProvinceWheelAdapter(getActivity()));


        // The letter wheel gets its look and adapter only from setupWheel, which runs from the
        // province change listener below.
        carShortWheel = (WheelView) carShortSelect.findViewById(R.id.traffic_wheel_carshort);
        carShortWheel.setVisibleItems(5);

        provinceWheel.addChangingListener(new kankan.wheel.widget.OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!wheelScrolling) {
                    // setupWheel always uses SHORT_LETTERS[0], so every province gets the same 26
                    // letters, rebuilt and re-centred on each change.
                    setupWheel(carShortWheel, SHORT_LETTERS, newValue);
                }
            }
        });
        provinceWheel.addScrollingListener(new kankan.wheel.widget.OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                wheelScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                wheelScrolling = false;
            }
        });
        // Moving off the wheel's starting item here is the change the listener above reacts to
        // when it builds the letter wheel.
        provinceWheel.setCurrentItem(1);

        // The stub stays in place here; initViolationViews inflates it on the first RESULT entry.
        violationStub = (ViewStub) rootView.findViewById(R.id.traffic_violation_stub);


        return rootView;
    }

    /**
     * Lists the plate letters passed in, one text row per entry, using the same row layout as the
     * province wheel.
     */
    private class CarShortWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
        private String[] letters = null;
        protected CarShortWheelAdapter(Context ctx, String[] letters) {
            super(ctx, R.layout.item_citywheel, 0);
            setItemTextResource(R.id.city_name);
            this.letters = letters;
        }
        @Override
        public int getItemsCount() {
            // 26 rows for SHORT_LETTERS[0].
            return letters.length;
        }
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }
        @Override
        protected CharSequence getItemText(int index) {
            return letters[index];
        }
    }

    /**
     * Rows follow PROVINCE_NAMES order, 31 entries, which is the index the confirm handler reads
     * back.
     */
    private class ProvinceWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
        protected ProvinceWheelAdapter(Context ctx) {
            super(ctx, R.layout.item_citywheel, 0);
            setItemTextResource(R.id.city_name);
        }
        @Override
        public int getItemsCount() {
            return PROVINCE_NAMES.length;
        }
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }
        @Override
        protected CharSequence getItemText(int index) {
            return PROVINCE_NAMES[index];
        }

    }

    /**
     * Returns false and shakes the field only for exactly empty text; text made of spaces counts
     * as filled.
     */
    private boolean validateInput(MaterialEditText editText) {
        if (editText.getText().toString().equals("") || editText.getText().toString() == null) {
            YoYo.with(Techniques.Shake).duration(300).playOn(editText);
            return false;
        } else {
            return true;
        }
    }

    /**
     * This inflates the stub on the first call only, and then fills the result header from
     * trafficResult. If violations is null, both the empty and result panels stay hidden.
     */
    private void initViolationViews() {
        // After the first inflate the stub is gone from the hierarchy, so this check keeps inflate
        // from being called a second time.
        if (violationLayout == null) {
            violationStub.inflate();
        }
        //接着初始化内部控件
        violationLayout = (FrameLayout) rootView.findViewById(R.id.traffic_violation_fl);
        noneLayout = (RelativeLayout) violationLayout.findViewById(R.id.traffic_violation_none_rl);
        resultLayout = (RelativeLayout) violationLayout.findViewById(R.id.traffic_violation_result_rl);
        violationList = (ListView) violationLayout.findViewById(R.id.traffic_violation_list);
        // A new adapter is built on each entry, so the list always shows the violations from the
        // latest setRadarData.
        violationAdapter = new ViolationAdapter(getActivity().getApplicationContext());
        violationAdapter.setViolations(violations);



        violationList.setAdapter(violationAdapter);
        listTitleView = (TextView) violationLayout.findViewById(R.id.traffic_violation_list_title);
        violationCountView = (TextView) violationLayout.findViewById(R.id.traffic_violation_date);
        scoreView = (TextView) violationLayout.findViewById(R.id.traffic_violation_score);
        moneyView = (TextView) violationLayout.findViewById(R.id.traffic_violation_money);

        // Both subpanels are hidden first, so a panel shown on an earlier entry does not stay up
        // for a new result.
        noneLayout.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.INVISIBLE);
        if (violations != null) {
            if (violations.size() == 0) {
                // An empty list shows only the none panel; the header texts are left unchanged.
                noneLayout.setVisibility(View.VISIBLE);
            } else {
                //有违章记录
                listTitleView.setText(trafficResult.getCarNo() + DeviceInfo.getResourceString(getResources(), R.string.traffic_violation_list_title));
                violationCountView.setText(DeviceInfo.getResourceString(getResources(), R.string.traffic_violation_times) + trafficResult.getViolationCount());
                scoreView.setText(DeviceInfo.getResourceString(getResources(), R.string.traffic_violation_score_total) + trafficResult.getTotalScore());
                moneyView.setText(DeviceInfo.getResourceString(getResources(), R.string.traffic_violation_money_total) + trafficResult.getTotalMoney());

                resultLayout.setVisibility(View.VISIBLE);

            }
        }

    }

    /**
     * Styles the given wheel like the province wheel and sets an adapter over names[0].
     */
    private void setupWheel(WheelView wheelView, String[][] names, int index) {
        wheelView.setWheelForeground(R.xml.traffic_wheel_val_shape);
        wheelView.setShadowColor(getActivity().getResources().getColor(R.color.trafficWheelShadowStartColor),
                getActivity().getResources().getColor(R.color.trafficWheelShadowMiddleColor),
                getActivity().getResources().getColor(R.color.trafficWheelShadowEndColor));
        wheelView.setViewAdapter(new CarShortWheelAdapter(getActivity(), names[0]));

        // set current item
        wheelView.setCurrentItem(names[0].length / 2);
    }


    /**
     * This compares content, so an equal name in another string object changes nothing.
     */
    public void setCity(String cityName) {
        if (!TextUtils.equals(this.cityName, cityName)) {
            //预防多次setCity进来
            this.cityName = cityName;
            //调用handler显示
            Message m = new Message();
            // Matches the one case in the handler.
            m.what = 1;
            m.setData(messageData);
            // Only queued here; cityInput changes when the handler processes the message, not
            // during this call.
            handler.sendMessage(m);
            if (listener != null) {
                // The listener receives the untrimmed name. Once the handler has stored the
                // trimmed form, a second call with the same untrimmed name no longer counts as a
                // repeat and runs again.
                listener.requestCityInfo(cityName);
            }

        }


    }
    /**
     * Each value must parse as an int. A non-numeric value throws NumberFormatException out of
     * this method, after the fields were disabled and possibly after earlier entries were applied.
     */
    public void showHints(HashMap<String, String> hintDatas) {
        //首先要全部恢复
        disableOptionalInputs();


        //然后根据hintDatas设置hint内容
        for (Map.Entry<String, String> entry : hintDatas.entrySet()) {
            boolean available = false;
            String key = entry.getKey();
            String value = entry.getValue();
            // Parsed before the key is checked, so a bad value under any key throws, including
            // keys this method otherwise ignores.
            int length = Integer.parseInt(value);
            if (key.equals("classno")) {
                //classno是否提示
                available = length > 0;
                if (available) {
                    classNoInput.setEnabled(true);
                    classNoInput.setVisibility(View.VISIBLE);
                    // The hint is the field label, the start text, the raw value string and the
                    // end text. A value of "6" appears as "6" between the two resource texts.
                    classNoInput.setHint(DeviceInfo.getResourceString(getActivity().getResources(), R.string.traffic_classno_hint)
                            + DeviceInfo.getResourceString(getResources(), R.string.traffic_num_start_hint) + value + DeviceInfo.getResourceString(getResources(), R.string.traffic_num_end_hint));
                    // The floating label copies the hint text just set.
                    classNoInput.setFloatingLabelText(classNoInput.getHint());
                }
            } else if (key.equals("engineno")) {
                available = length > 0;
                if (available) {
                    engineNoInput.setEnabled(true);
                    engineNoInput.setVisibility(View.VISIBLE);
                    engineNoInput.setHint(DeviceInfo.getResourceString(getActivity().getResources(), R.string.traffic_engineno_hint)
                            + DeviceInfo.getResourceString(getResources(), R.string.traffic_num_start_hint) + value + DeviceInfo.getResourceString(getResources(), R.string.traffic_num_end_hint));
                    engineNoInput.setFloatingLabelText(engineNoInput.getHint());
                }
            } else if (key.equals("registno")) {
                available = length > 0;
                if (available) {
                    registNoInput.setEnabled(true);
                    registNoInput.setVisibility(View.VISIBLE);
                    registNoInput.setHint(DeviceInfo.getResourceString(getActivity().getResources(), R.string.traffic_registno_hint)
                            + DeviceInfo.getResourceString(getResources(), R.string.traffic_num_start_hint) + value + DeviceInfo.getResourceString(getResources(), R.string.traffic_num_end_hint));
                    registNoInput.setFloatingLabelText(registNoInput.getHint());
                }
            }

            // Every entry is logged, including keys that match none of the three fields.
            Logger.error(TAG + "Key = " + key + " Value = " + value);
        }


    }
    /**
     * true sets the completed look, false the error look, which the next tap clears.
     */
    public void setSubmitting(boolean isSubmitting) {
        if (isSubmitting) {
            submitButton.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);

        } else {
            submitButton.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);


        }
    }

    /**
     * Touches only the enabled flag. Fields shown earlier stay visible but disabled, and submit no
     * longer checks them.
     */
    public void disableOptionalInputs() {
        //禁用所有可选输入框
        classNoInput.setEnabled(false);
        registNoInput.setEnabled(false);
        engineNoInput.setEnabled(false);



    }

    /**
     * The submit button is hidden while the picker is open. dismissCarShortPopup brings it back
     * after a fade.
     */
    public void showCarShortPopup() {
        // Shown full width at the bottom of the fragment's root view. Outside touches do not close
        // it, so only the cancel and confirm handlers dismiss it.
        popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        submitButton.setVisibility(View.INVISIBLE);

        if (listener != null) {
            // The listener hides its guide while the popup is open; dismissCarShortPopup asks it
            // to show the guide again.
            listener.setGuideVisible(false);
        }

    }

    /**
     * The button becomes visible only when the fade animation starts, in onAnimationStart, so it
     * fades in rather than popping up.
     */
    public void dismissCarShortPopup() {
        popup.dismiss();
        // A 300 ms fade-in on the submit button, which was hidden in showCarShortPopup.
        YoYo.with(Techniques.FadeIn).duration(300).withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                submitButton.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

            }
        }).playOn(submitButton);
        // Runs straight after the fade starts, without waiting for it to end.
        if (listener != null) {
            listener.setGuideVisible(true);
        }
    }


}
