/*
 * Builds and runs a settings screen for radar and speed alerts, plus app and data upgrades.
 * onCreateView must run first: it sets the context, handler, preferences and inflater. Each init
 * method then inflates a popup, fills its row from the static RadarConfig fields and wires
 * listeners. Those listeners write the chosen value back to RadarConfig and save it in the
 * radar_status_pref preferences on a thread-pool worker; for status, alert mode, radar switch and
 * both mute values they also broadcast a RadarState intent. applyRadarIntent works the other way,
 * applying one setting from an incoming intent through the refresh methods. Upgrades run through
 * checkAppVersion, which asks a version endpoint and can download an APK, and through
 * DownloadTask, which reads a data config, downloads with resume, and reports into a
 * SweetAlertDialog or, after the user confirms, posts message 1 to the handler to start a fresh
 * task.
 */
package com.fennotix.alert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fennotix.common.DeviceInfo;
import com.fennotix.common.Logger;
import com.fennotix.common.RadarConfig;
import com.fennotix.db.RoadInfoDatabase;
import com.fennotix.model.RadarState;
import com.fennotix.net.TextCallback;
import com.fennotix.net.UrlLoader;
import com.fennotix.net.okhttp.OkHttpLoader;
import com.fennotix.radarspeed.BuildConfig;
import com.fennotix.radarspeed.R;
import com.fennotix.trafficfacility.TrafficFacilityMap;
import com.fennotix.util.ThreadPoolUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import kankan.wheel.widget.WheelView;

import okhttp3.Call;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses deprecation warnings for the whole class, which uses the Apache HTTP client, the
 * no-argument BitmapDrawable constructor and Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public class RadarSettingsFragment extends BaseFragment {
    /**
     * Radar operating states. The ordinal, not the name, is stored in RadarConfig.radarStatus and
     * in the radar_status preference: CITY is 0, HIGHWAY 1 and CLOSE 2. Reordering the constants
     * would change what saved values mean.
     */
    public enum RadarStatus {
        CITY,
        HIGHWAY,
        CLOSE
    }

    /**
     * Alert modes stored by ordinal in RadarConfig.alertMode: SAFE is 0 and VIOLATATION is 1. The
     * refresh and init code compares against these ordinals, so a value outside 0..1 leaves the
     * text and radios untouched.
     */
    public enum AlertMode {
        SAFE,
        VIOLATATION
    }

    /**
     * Picks what a DownloadTask fetches. DATA writes dataFileName into the app's internal files
     * directory and resumes a partial file. APP writes apkName to external storage and always
     * starts from byte zero.
     */
    public enum UpgradeType {
        APP,
        DATA
    }

    /**
     * Outcome of DownloadTask.checkUpgrade, consumed by handleResult on the UI thread. SELECT asks
     * the user, NONE reports no update, FAIL reports an error, SUCCESS installs and CANCEL shows a
     * toast. NOTSHOW has no branch in handleResult, so the silent startup check ends without any
     * visible dialog.
     */
    private enum UpgradeResult {
        SUCCESS,
        FAIL,
        SELECT,
        NONE,
        NOTSHOW,
        CANCEL
    }

    /**
     * Backing store for every saved setting, opened in onCreateView as the private
     * radar_status_pref file. Each write goes through edit() and a synchronous commit() on a
     * ThreadPoolUtils worker.
     */
    private SharedPreferences prefs;
    /**
     * Popup windows built once by the init methods and shown centered over rootView by the show
     * methods, so the show methods need onCreateView to have run.
     */
    private PopupWindow radarStatusPopup;
    private PopupWindow alertModePopup;
    private PopupWindow radarPopup;
    private PopupWindow radarMutePopup;
    private PopupWindow edogMutePopup;
    private PopupWindow speedMutePopup;
    private PopupWindow autoBootPopup;
    private PopupWindow radarDevicePopup;

    /**
     * Wheels inside the mute, speed and serial popups. The two mute wheels use
     * RadarMuteWheelAdapter, so their index maps through TrafficFacilityMap's extended speed-limit
     * table; speedWheel uses the plain table.
     */
    private WheelView radarMuteWheel;
    private WheelView edogMuteWheel;
    private WheelView speedWheel;
    private WheelView serialWheel;

    /**
     * Shared by three init methods: initRadarMutePopup, initEdogMutePopup and initRadarDevice each
     * reassign these two fields to their own popup's buttons. Listeners are attached at the moment
     * of assignment, so each popup keeps working. After onCreateView, the fields refer to the
     * radar device popup's buttons.
     */
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView speedMuteConfirm;
    private TextView speedMuteCancel;

    private RadioGroup radarStatusGroup;
    private RadioGroup alertModeGroup;
    private RadioGroup radarGroup;
    private RadioGroup autoBootGroup;

    private RelativeLayout appRadarLayout;
    private RelativeLayout deviceLayout;
    private RelativeLayout radarLayout;
    private RelativeLayout alertModeLayout;
    private RelativeLayout radarMuteLayout;
    private RelativeLayout edogMuteLayout;
    private RelativeLayout autoBootLayout;
    private RelativeLayout speedWarnLayout;

    private LinearLayout appUpgradeLayout;
    private LinearLayout dataUpgradeLayout;
    private LinearLayout aboutLayout;

    /**
     * Row result texts on rootView. Each is set at init from RadarConfig and rewritten by its
     * popup's listener or by its refresh method.
     */
    private TextView appUpgradeText;
    private TextView dataUpgradeText;
    private TextView aboutText;
    private TextView deviceText;
    private TextView radarStatusText;
    private TextView radarMuteText;
    private TextView edogMuteText;
    private TextView alertModeText;
    private TextView autoBootText;
    private TextView radarText;
    private TextView speedValueText;

    /**
     * Inflated popup roots, kept so the refresh methods can find radio buttons. A null here means
     * the popup has not been built yet, and the refresh method returns early.
     */
    private View radarStatusView;
    private View alertModeView;
    private View radarView;
    private View rootView;

    /**
     * The activity's inflater, used for popup content. It is set in onCreateView before any init
     * method runs.
     */
    private LayoutInflater inflater;

    /**
     * Application context taken in onCreateView. Installer intents are started from it with
     * FLAG_ACTIVITY_NEW_TASK, which a non-activity context requires.
     */
    private Context appContext;
    /**
     * Most recent DownloadTask. A new instance is created for every run because an AsyncTask can
     * execute only once.
     */
    private DownloadTask downloadTask;

    /**
     * App upgrade state read by checkUpgrade. appUpgradeRequested is set when the user confirms an
     * APP prompt or presses cancel in the progress dialog. appChecked is set once a version reply
     * reporting an update arrives. appStartup starts true and is cleared the first time
     * checkUpgrade reaches a decision with appChecked set.
     */
    private boolean appUpgradeRequested = false;
    private boolean appChecked = false;
    private boolean appStartup = true;

    /**
     * Loader used by checkAppVersion for the version request; created in onCreateView as an
     * OkHttpLoader.
     */
    private UrlLoader apiClient;

    /**
     * Filled by checkAppVersion from the reply's apkInfo. apkName names the saved file on both
     * download paths, and latestVersion is compared with BuildConfig.VERSION_NAME in checkUpgrade.
     */
    private String apkName = null;
    private String latestVersion = null;

    /**
     * Created on the UI thread in onCreateView. Message what=1 with an UpgradeType in obj starts a
     * new DownloadTask; this is how a confirmed SELECT prompt reruns the check with the request
     * flag set.
     */
    private Handler handler;

    /**
     * Data upgrade state filled by loadDataConfig. dataChecked stays false until the config parses
     * fully, so a failed fetch is retried on the next DATA run.
     */
    private boolean dataUpgradeFlag = false;
    private boolean dataChecked = false;
    private String dataFileName = null;
    private String dataVersion = null;

    /**
     * Dialog shared by checkAppVersion, showCheckingDialog and downloadApk. showCheckingDialog
     * replaces it, the version callback reuses it or creates one when it is null, and
     * downloadApk's error and response callbacks set it back to null.
     */
    private SweetAlertDialog dialog;

    /**
     * Log prefix: the simple class name followed by a dash.
     */
    private static final String TAG = RadarSettingsFragment.class.getSimpleName() + "-";

    /**
     * Returns the count as decimal text when it is positive, otherwise the fixdata_loading string.
     * So 12 gives 12, while 0 or -1 shows the loading text in the About dialog.
     */
    private String formatCount(int count) {
        return (count > 0) ? count + "" : DeviceInfo.getResourceString(getResources(), R.string.fixdata_loading);
    }

    /**
     * Blocking GET that returns the whole body as UTF-8 text, with a newline after every line, so
     * a one-line reply comes back with a trailing newline. Connect timeout is 3000 ms and read
     * timeout 5000 ms. A missing entity yields the empty string, and network errors propagate as
     * IOException. Its only caller is loadDataConfig, which runs inside DownloadTask's background
     * work.
     */
    private String fetchText(String url) throws IOException {
        Logger.error(TAG + "serverPath is " + url);
        StringBuilder response = new StringBuilder();
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpResponse httpResponse = client.execute(get);
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                response.append(line + "\n");
            }
            reader.close();
        }
        // Shutting down the connection manager releases this one-off client's connections; each
        // call builds its own client.
        client.getConnectionManager().shutdown();
        return response.toString();
    }

    /**
     * Hands a downloaded APK to the system installer, then finishes the activity and ends the
     * process with System.exit(0). When the file is non-empty, no code after the call in the
     * caller runs. A zero-length file only shows a toast and returns.
     */
    private void installApk(File file) {
        if (file.length() <= 0) {
            Toast.makeText(appContext, "安装失败, 请检查Apk文件。", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // The package-archive MIME type makes this ACTION_VIEW intent an install request.
            // Uri.fromFile passes a plain file URI to the installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            appContext.startActivity(intent);
            getActivity().finish();
            System.exit(0);
        }
    }

    private void logError(Exception e) {
        Logger.logException(e);
    }

    /**
     * Downloads an APK from a path relative to the fixed download server into the external storage
     * root, under apkName. Any older copy is deleted first so the callback writes a fresh file.
     * Progress, failure and completion are reported through the shared dialog field; completion
     * installs the file, which ends the process.
     */
    private void downloadApk(String apkName, String url) {
        File sdCardDir = Environment.getExternalStorageDirectory();
        File saveFile = new File(sdCardDir, apkName);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        final String apkUrl = "http://download.example:8083/" + url;
        Logger.error(TAG + "apkUrl:" + apkUrl);
        OkHttpUtils
                .get()
                .url(apkUrl)
                .build()
                .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), apkName) {
                    // On failure the dialog is dismissed and cleared, so the next version check
                    // creates a new one, and a fail toast is shown.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        dialog.dismiss();
                        dialog = null;
                        Toast.makeText(appContext, DeviceInfo.getResourceString(getResources(), R.string.prefer_upgrade_fail), Toast.LENGTH_SHORT).show();
                    }

                    // Installs first. installApk ends the process for a non-empty file, so the
                    // dismissal after it runs only when the file was empty.
                    @Override
                    public void onResponse(File response, int id) {
                        installApk(response);
                        dialog.dismissWithAnimation();
                        dialog = null;
                    }

                    // progress arrives as a fraction from 0 to 1; 0.427 becomes 42. At the first
                    // positive value, if the current dialog is not showing (the confirm prompt was
                    // dismissed before the download began), a new non-cancelable progress dialog
                    // is opened. Later values only update its title. At 100 the spinner stops and
                    // the bar is filled.
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        Logger.error(TAG + "thread name is:" + Thread.currentThread().getName());
                        Logger.error(TAG + "update progress is:" + progress);
                        int progressGlobal = (int) (100 * progress);
                        if (progressGlobal > 0) {
                            if (!dialog.isShowing()) {
                                dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                                dialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.prefer_app_downloading_tips) + progressGlobal +
                                        "%");
                                dialog.getProgressHelper().setBarColor(DeviceInfo.getResourceColor(getResources(), R.color.preferProgressColor));
                                dialog.getProgressHelper().spin();
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                dialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.prefer_app_downloading_tips) + progressGlobal +
                                        "%");
                            }
                        }
                        if (progressGlobal >= 100) {
                            dialog.getProgressHelper().stopSpinning();
                            dialog.getProgressHelper().setProgress(100);
                        }
                    }
                });
    }

    /**
     * Asks the version endpoint whether a newer APK exists for this build's VERSION_NAME with
     * device id 4, then drives the shared dialog from the reply. With showDialog false no checking
     * dialog appears first, yet an available update still opens a warning prompt; this is what
     * happens for the check started in onCreateView. A reply with no update only retitles the
     * dialog without calling show(), so it is visible only if the checking dialog was already up.
     */
    private void checkAppVersion(boolean showDialog) {
        // 显示检查对话框
        if (showDialog) {
            showCheckingDialog();
        }

        final String checkUrl = "http://download.example:8083/apk/apkVersionInfo?deviceId=4&apkVersion="
                + BuildConfig.VERSION_NAME;
        Logger.error(TAG + "CHECK_APP_VERSION_URL: " + checkUrl);

        apiClient.load(checkUrl, new TextCallback() {
            @Override
            public void onResult(String apkInfoJson) {
                try {
                    Logger.error(TAG + "apkInfoJson: " + apkInfoJson);
                    // Empty text, or a code other than 200, falls through to the failure branch
                    // below; only a 200 reply returns early.
                    if (!TextUtils.isEmpty(apkInfoJson)) {
                        JSONObject response = new JSONObject(apkInfoJson.trim());
                        if (response.getInt("code") == 200) {
                            boolean isUpdate = response.getBoolean("isUpdate");
                            String newVerName = BuildConfig.VERSION_NAME;
                            Logger.error(TAG + "BuildConfig.VERSION_NAME: " + newVerName);
                            // When no dialog exists yet, as on the first silent check, one is
                            // created here before the reply is rendered.
                            if (dialog == null) {
                                dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
                            }
                            // 有app新版本
                            if (isUpdate) {
                                // downUrl is a path relative to the download server. name and
                                // version go into fields so that DownloadTask.checkUpgrade sees
                                // appChecked and can compare latestVersion later.
                                final String downUrl = response.getString("downUrl");
                                JSONObject apkInfo = response.getJSONObject("apkInfo");
                                final String name = apkInfo.getString("name");
                                latestVersion = apkInfo.getString("version");
                                apkName = name;
                                appChecked = true;
                                dialog.setTitleText(DeviceInfo.getResourceString(getActivity().getResources(), R.string.prefer_upgrade_title))
                                        .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.upgrade_confirm))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                // Confirm dismisses the prompt and passes the
                                                // captured name and relative URL to downloadApk.
                                                // Because this dialog is no longer showing,
                                                // downloadApk's progress callback opens a new one.
                                                dialog.dismissWithAnimation();
                                                downloadApk(name, downUrl);
                                            }
                                        })
                                        .setCancelText(DeviceInfo.getResourceString(getResources(), R.string.upgrade_cancel))
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                dialog.dismissWithAnimation();
                                            }
                                        })
                                        .setCancelable(true);
                                // 显示询问对话框
                                dialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            } else {
                                // 显示无新版本更新
                                dialog.setTitleText(DeviceInfo.getResourceString(getActivity().getResources(), R.string.prefer_upgrade_none))
                                        .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm))
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                dialog.setCanceledOnTouchOutside(true);
                            }
                            return;
                        }
                    }
                    // 检查失败，结束检查对话框
                    if (dialog != null) {
                        dialog.setTitleText(DeviceInfo.getResourceString(getActivity().getResources(), R.string.prefer_upgrade_fail))
                                .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm))
                                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    }
                } catch (JSONException e) {
                    // Malformed JSON or missing keys end up here instead, and are reported through
                    // the listener's onConnectFail when a listener is set.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onConnectFail();
                    }
                }
            }
        });
    }

    /**
     * Replaces the shared dialog with a spinning progress dialog that back presses and outside
     * taps cannot close. Its cancel button only dismisses the dialog and does not stop the
     * request. Any exception while building it is printed and swallowed.
     */
    private void showCheckingDialog() {
        try {
            dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            dialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.prefer_app_check_tips));
            dialog.getProgressHelper().setBarColor(DeviceInfo.getResourceColor(getResources(), R.color.preferProgressColor));
            dialog.getProgressHelper().spin();
            dialog.setCancelable(false);
            dialog.setCancelText(DeviceInfo.getResourceString(getResources(), R.string.download_cancel));
            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    Logger.verbose(TAG + " cancel downloading");
                    dialog.dismissWithAnimation();
                }
            });
            dialog.show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Blocking fetch of the data-upgrade config. The reply is a JSON object whose config member is
     * itself JSON text; filename, version and upgrade are read from it. upgrade is a string parsed
     * with Boolean.parseBoolean, so TRUE in any letter case counts as true and anything else as
     * false. dataChecked is set only after every key has parsed. Any exception, from the network
     * or from parsing, goes to the listener's onRetryLater instead.
     */
    private void loadDataConfig() {
        try {
            String url = "http://download.example:8083/servletDemo/FileServlet?action=downLoadFilebyName&fileName=data.json";
            String configJson = fetchText(url);
            Logger.error(TAG + "data json is " + configJson);
            String config = "";
            JSONObject response = new JSONObject(configJson.trim());
            config = response.getString("config");
            JSONObject configObj = new JSONObject(config);
            dataFileName = configObj.getString("filename");
            dataVersion = configObj.getString("version");
            dataUpgradeFlag = Boolean.parseBoolean(configObj.getString("upgrade"));
            dataChecked = true;
            Logger.error(
                    TAG + "fileName " + dataFileName + " appVersion " + dataVersion + " appUpgradeFlag " + dataUpgradeFlag);
        } catch (Exception e1) {
            logError(e1);
            if (listener != null) {
                listener.onRetryLater();
            }
        }
    }

    /**
     * Has an empty body; calling it changes nothing.
     */
    public void refreshView() {
        return;
    }


    /**
     * Applies exactly one setting from an external intent. It checks extras in the order status,
     * radar mute, alert mode, radar switch, e-dog mute and takes the first non-zero one. Missing
     * extras read as 0, which means not set. Status, mode and switch arrive shifted up by one so
     * that 0 can mean unset: radar_status 2 becomes radarStatus 1, HIGHWAY. Mute values are used
     * as they are, since -1 and -2 are meaningful and 0 already means unset.
     */
    public void applyRadarIntent(Intent intent) {
        if (intent == null) {
            Logger.error(TAG + "setRadar intent is null");
        } else if (intent.getExtras() == null) {
            Logger.error(TAG + "setRadar extra is null");
        } else {
            int status = intent.getExtras().getInt("radar_status");
            int mute = intent.getExtras().getInt("radar_mute");
            int mode = intent.getExtras().getInt("alert_mode");
            int radarSwitch = intent.getExtras().getInt("radar_switch");
            int edogMute = intent.getExtras().getInt("edog_mute");
            Logger.verbose(TAG + "setRadar " + status + " " + mute + " " + mode + " " + radarSwitch
                    + " " + edogMute);
            // Rejects the whole intent when either mute is below -2 or any shifted field is
            // negative; nothing is applied in that case.
            if (mute < -2 || edogMute < -2) {
                Logger.verbose(TAG + "mute value is not correct");
            } else if (status < 0 || radarSwitch < 0 || mode < 0) {
                Logger.verbose(TAG + "status/switch/mode value is not correct");
            } else {
                // refreshRadarStatus and refreshAlertMode check a radio button. If that changes
                // which button is checked, the group's listener also runs, saving and broadcasting
                // the value.
                if (status != 0) {
                    RadarConfig.radarStatus = status - 1;
                    refreshRadarStatus();
                } else if (mute != 0) {
                    RadarConfig.radarMute = mute;
                    refreshRadarMute();
                } else if (mode != 0) {
                    RadarConfig.alertMode = mode - 1;
                    refreshAlertMode();
                } else if (radarSwitch != 0) {
                    RadarConfig.radarSetting = radarSwitch - 1;
                    refreshRadar();
                } else if (edogMute != 0) {
                    RadarConfig.edogMute = edogMute;
                    refreshEdogMute();
                }
            }
        }
    }

    // 发送广播
    public void broadcastRadarState(RadarState radarState) {
        // Sends all five fields as int extras under the same keys applyRadarIntent reads. The
        // values are the raw RadarConfig values, without the +1 shift that applyRadarIntent
        // removes. Callers set only the field that changed; the other fields carry whatever a new
        // RadarState holds.
        Intent intent = new Intent();
        intent.putExtra("radar_status", radarState.getStatus());
        intent.putExtra("radar_mute", radarState.getMute());
        intent.putExtra("alert_mode", radarState.getAlertMode());
        intent.putExtra("radar_switch", radarState.getRadarSwitch());
        intent.putExtra("edog_mute", radarState.getEdogMute());
        intent.setAction("com.fennotix.get_radar_status");
        // getActivity() must be non-null here, so broadcasts need the fragment to be attached.
        getActivity().sendBroadcast(intent);
    }

    // 显示雷达静音设置
    public void showRadarMutePopup() {
        // Shows the popup centered over the whole fragment view. The popup is focusable and fills
        // the screen.
        radarMutePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    public void showSpeedMutePopup() {
        speedMutePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    public void showEdogMutePopup() {
        edogMutePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    // 显示雷达状态设置
    public void showRadarStatusPopup() {
        radarStatusPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    public void showAlertModePopup() {
        alertModePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    // 显示自动启动设置
    public void showAutoBootPopup() {
        autoBootPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    // 刷新雷达状态设置显示
    public void refreshRadarStatus() {
        // Both guarded views are null until initRadarStatusPopup runs. A call before onCreateView
        // only changes RadarConfig and returns here.
        if (radarStatusView == null || radarStatusText == null) {
            return;
        }
        // A status outside 0..2 matches no branch and leaves both the text and the radios as they
        // were.
        if (RadarConfig.radarStatus == RadarStatus.CITY.ordinal()) {
            radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_city));
        } else if (RadarConfig.radarStatus == RadarStatus.HIGHWAY.ordinal()) {
            radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_highway));
        } else if (RadarConfig.radarStatus == RadarStatus.CLOSE.ordinal()) {
            radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_close));
        }
        RadioButton radioButton;
        if (RadarConfig.radarStatus == RadarStatus.CITY.ordinal()) {
            radioButton = (RadioButton) radarStatusView.findViewById(R.id.radio_city);
            radioButton.setChecked(true);
        } else if (RadarConfig.radarStatus == RadarStatus.HIGHWAY.ordinal()) {
            radioButton = (RadioButton) radarStatusView.findViewById(R.id.radio_highway);
            radioButton.setChecked(true);
        } else if (RadarConfig.radarStatus == RadarStatus.CLOSE.ordinal()) {
            radioButton = (RadioButton) radarStatusView.findViewById(R.id.radio_close);
            radioButton.setChecked(true);
        }
    }

    // 刷新雷达静音设置显示
    public void refreshRadarMute() {
        // Moves the wheel to the current value's index in the extended speed-limit table, then
        // renders the row. A positive value shows speed plus unit, -1 shows the mute text and -2
        // the sound text; 0 changes nothing. Unlike the popup's confirm button, this path neither
        // writes radar_mute_value to system settings nor broadcasts.
        if (radarMuteWheel == null || radarMuteText == null) {
            return;
        }
        radarMuteWheel.setCurrentItem(TrafficFacilityMap.getInstance()
                .findExtendedSpeedLimitKey(RadarConfig.radarMute));
        if (RadarConfig.radarMute > 0) {
            radarMuteText.setText(RadarConfig.radarMute +
                    DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
        } else if (RadarConfig.radarMute == -1) {
            radarMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
        } else if (RadarConfig.radarMute == -2) {
            radarMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_sound));
        }
        // 保存模式到共享参数
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                preferencesEditor.putInt("radar_mute", RadarConfig.radarMute);
                preferencesEditor.commit();
            }
        });
    }

    // 刷新报警模式设置显示
    public void refreshAlertMode() {
        // Same guard pattern as refreshRadarStatus. Checking a radio whose state changes fires
        // alertModeGroup's listener, which saves and broadcasts the mode.
        if (alertModeView == null || alertModeText == null) {
            return;
        }
        RadioButton alertModeRadioButton;
        if (RadarConfig.alertMode == AlertMode.SAFE.ordinal()) {
            alertModeRadioButton = (RadioButton) alertModeView.findViewById(R.id.radio_safe);
            alertModeRadioButton.setChecked(true);
        } else if (RadarConfig.alertMode == AlertMode.VIOLATATION.ordinal()) {
            alertModeRadioButton = (RadioButton) alertModeView.findViewById(R.id.radio_violation);
            alertModeRadioButton.setChecked(true);
        }
        if (RadarConfig.alertMode == AlertMode.SAFE.ordinal()) {
            alertModeText.setText(DeviceInfo.getResourceString(getResources(), R.string.alert_mode_safe));
        } else if (RadarConfig.alertMode == AlertMode.VIOLATATION.ordinal()) {
            alertModeText.setText(DeviceInfo.getResourceString(getResources(), R.string.alert_mode_violation));
        }
    }

    // 刷新雷达开关设置显示
    public void refreshRadar() {
        // radarSetting 1 means off and 0 means on. Any other value leaves everything unchanged and
        // skips applyMode. Here applyMode runs on the caller's thread, whereas the init and radio
        // paths run it on a pool thread.
        if (radarView == null || radarText == null) {
            return;
        }
        RadioButton radioButton;
        if (RadarConfig.radarSetting == 1) {
            radioButton = (RadioButton) radarView.findViewById(R.id.radio_radar_off);
            radioButton.setChecked(true);
            radarText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_off));
            RadarConfig.applyMode();
        } else if (RadarConfig.radarSetting == 0) {
            radioButton = (RadioButton) radarView.findViewById(R.id.radio_radar_on);
            radioButton.setChecked(true);
            radarText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_on));
            RadarConfig.applyMode();
        }
    }

    // 刷新防测速仪设置显示
    public void refreshEdogMute() {
        // Mirrors refreshRadarMute for the e-dog value, with the same extended table and text
        // rules, and saves it under edog_mute.
        if (edogMuteWheel == null || edogMuteText == null) {
            return;
        }
        edogMuteWheel.setCurrentItem(TrafficFacilityMap.getInstance()
                .findExtendedSpeedLimitKey(RadarConfig.edogMute));
        if (RadarConfig.edogMute > 0) {
            edogMuteText.setText(RadarConfig.edogMute +
                    DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
        } else if (RadarConfig.edogMute == -1) {
            edogMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
        } else if (RadarConfig.edogMute == -2) {
            edogMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_sound));
        }
        // 保存模式到共享参数
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor preferencesEditor = prefs.edit();
                preferencesEditor.putInt("edog_mute", RadarConfig.edogMute);
                preferencesEditor.commit();
            }
        });
    }

    // 后台检查升级并下载应用或数据文件
    private class DownloadTask extends AsyncTask<String, Integer, UpgradeResult> {
        /**
         * Set only by setType; null until then.
         */
        private File downloadDir;
        private UpgradeType type;
        /**
         * True from onPreExecute until the dialog's cancel button clears it. It is read on the
         * worker thread inside downloadFile's copy loop.
         */
        private boolean running;
        /**
         * Created in onPreExecute. On the startup run it stays unstyled and unshown until
         * handleResult configures and shows it for SELECT.
         */
        SweetAlertDialog progressDialog;

        public DownloadTask() {
            type = UpgradeType.APP;
            running = false;
        }

        /**
         * APP downloads need mounted external storage. DATA files go to internal storage and skip
         * this check.
         */
        private boolean isStorageMounted() {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        /**
         * Downloads path into the type's file, starting at byte offset, and returns a status code:
         * 1 done, 2 cancelled, -1 protocol error, -2 I/O error, -3 no stream or final progress
         * below one percent, -4 external storage not mounted for an APP. A first plain GET only
         * learns the full length. If that length equals offset, the file is already complete and 1
         * is returned without a second request. Example: a 4096-byte partial data file with a
         * server length of 10000 sends Range bytes=4096-10000, and writing resumes at position
         * 4096.
         */
        public int downloadFile(String path, long offset) {
            Logger.error(TAG + path);
            DefaultHttpClient lengthClient = new DefaultHttpClient();
            DefaultHttpClient rangeClient = new DefaultHttpClient();
            HttpGet rangeGet = new HttpGet(path);
            HttpGet lengthGet = new HttpGet(path);
            int progress = 0;

            try {
                // 数据升级写入数据文件，应用升级写入APK文件
                File file = new File(downloadDir, type == UpgradeType.DATA ? dataFileName : apkName);
                HttpResponse lengthResponse = lengthClient.execute(lengthGet);
                HttpEntity lengthEntity = lengthResponse.getEntity();
                // getContentLength here is the full size, taken from a request without Range. The
                // connection is released before the ranged request starts.
                long totalLength = lengthEntity.getContentLength();
                lengthClient.getConnectionManager().shutdown();
                if (totalLength != 0 && totalLength == offset)
                {
                    return 1;
                }

                rangeGet.addHeader(new BasicHeader("Range", "bytes=" + offset + "-" + totalLength));
                HttpResponse rangeResponse = rangeClient.execute(rangeGet);
                HttpEntity entity = rangeResponse.getEntity();
                // length is the end position expected after the ranged body; it is the denominator
                // of every progress value below.
                long length = offset + entity.getContentLength();

                InputStream is = entity.getContent();
                if (is == null) {
                    Logger.verbose(TAG + " file no exist");
                    return -3;
                } else if (type == UpgradeType.APP && !isStorageMounted()) {
                    is.close();
                    return -4;
                } else {
                    // Mode rw keeps existing bytes, so seeking to offset writes after the partial
                    // data instead of truncating it. The APP path deletes and recreates the file
                    // beforehand, so its offset 0 starts from an empty file.
                    RandomAccessFile fos = new RandomAccessFile(file, "rw");
                    fos.seek(offset);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    long count = 0;
                    while ((len = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        count += len;
                        // Clamps count so the percentage never exceeds 100 if the server sends
                        // more than expected. With offset 0 and length 2048, the first 1024-byte
                        // chunk reports 50.
                        if ((offset + count) > length) {
                            count = length - offset;
                        }
                        progress = (int) ((float) (offset + count) / length * 100);
                        // 更新进度
                        publishProgress(progress);
                        // Checked after each chunk. A cancel keeps what was written so far and
                        // returns 2.
                        if (!running) {
                            Logger.error(TAG + " Download Cancel");
                            is.close();
                            fos.close();
                            return 2;
                        }
                    }

                    // A final value of 0 means less than one percent arrived, for example 10 bytes
                    // of 2000, and is treated like a missing file.
                    progress = (int) ((float) (offset + count) / length * 100);
                    if (progress == 0) {
                        Logger.verbose(TAG + " file empty");
                        is.close();
                        fos.close();
                        return -3;
                    }

                    is.close();
                    fos.close();
                    offset = length - offset;

                    // 最终更新进度
                    publishProgress(progress);

                    return 1;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }
        }

        /**
         * Decides the upgrade outcome on the worker thread, downloading when the user has already
         * asked for it. For APP, appChecked must be set, or the result is FAIL. Otherwise the
         * checks run in order: a differing version on the first run with a request gives SELECT;
         * any other first run gives NOTSHOW; a request downloads from zero; an equal version gives
         * NONE; anything else gives SELECT. Both first-run branches clear appStartup, so the
         * startup decision happens once per fragment instance.
         */
        protected UpgradeResult checkUpgrade(String... path) {
            String oldVersion = null;
            String newVerName = null;
            switch (type) {
                case APP:
                    if (!appChecked) {
                        checkAppVersion(false);
                    }

                    oldVersion = BuildConfig.VERSION_NAME;
                    newVerName = latestVersion;
                    Logger.error(
                            TAG + " oldVersion " + oldVersion + " newVerName " + newVerName + " appCheckFlag " + appChecked + " appStartupFlag " + appStartup + " appUpgradeFlag " + appUpgradeRequested);

                    if (appChecked) {
                        if ((!oldVersion.equals(newVerName)) && appStartup && appUpgradeRequested) {
                            // 请求升级，并请求提示升级与否？
                            appStartup = false;
                            return UpgradeResult.SELECT;
                        } else if (appStartup) {
                            // 自启动，并且请求不升级，并请求提示升级与否？
                            appStartup = false;
                            return UpgradeResult.NOTSHOW;
                        } else if (appUpgradeRequested) {
                            //下载APK文件
                            long pos = 0;
                            // The APK is fetched through the file servlet by apkName, not through
                            // the reply's downUrl that downloadApk uses.
                            String apkNamePath = "http://download.example:8083/servletDemo/FileServlet?action=downLoadFilebyName&fileName=" + apkName;
                            File file = new File(downloadDir, apkName);
                            // An existing APK is emptied by delete and recreate, so the download
                            // from position 0 cannot leave stale trailing bytes.
                            if (file.exists()) {
                                file.delete();
                                try {
                                    file.createNewFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            int success = downloadFile(apkNamePath, pos);
                            Logger.verbose(TAG + " download package result is " + success);
                            if (success < 0) {
                                return UpgradeResult.FAIL;
                            } else if (success == 1) {
                                return UpgradeResult.SUCCESS;
                            } else if (success == 2) {
                                return UpgradeResult.CANCEL;
                            }
                        } else if (oldVersion.equals(newVerName) || appStartup) {
                            return UpgradeResult.NONE;
                        }
                        // 请求升级，并选择提示与否？
                        return UpgradeResult.SELECT;
                    }
                    return UpgradeResult.FAIL;
                // For DATA, the config is loaded in place if needed, which blocks this worker
                // thread. oldVersion here is the app version and is only logged. With the upgrade
                // flag set, the file is downloaded, resuming at the size of any existing file, and
                // any non-negative code counts as SUCCESS, including a cancel (2). Without the
                // flag, a dataVersion equal to the fixed literal below gives NONE and any other
                // version gives SELECT.
                case DATA:
                    if (!dataChecked) {
                        loadDataConfig();
                    }

                    oldVersion = BuildConfig.VERSION_NAME;
                    newVerName = dataVersion;
                    Logger.error(TAG + " oldVersion " + oldVersion + " newVerName " + newVerName + " appCheckFlag " + dataChecked);

                    if (dataChecked) {
                        if (dataUpgradeFlag) {
                            // 下载文件
                            long pos = 0;
                            String dataPath = "http://download.example:8083/servletDemo/FileServlet?action=downLoadFilebyName&fileName=" + dataFileName;
                            File file = new File(downloadDir, dataFileName);
                            if (file.exists()) {
                                // Resumes from the current length. A file already as long as the
                                // server's full size gets 1 from downloadFile without a second
                                // request.
                                pos = file.length();
                            }

                            int success = downloadFile(dataPath, pos);
                            if (success < 0) {
                                Logger.verbose(TAG + " result is " + success);
                                return UpgradeResult.FAIL;
                            } else if (success == 1) {
                                return UpgradeResult.SUCCESS;
                            } else {
                                return UpgradeResult.SUCCESS;
                            }
                        }
                        // Compared as an exact string. dataChecked being set implies dataVersion
                        // was read from the config.
                        if ("1.0.2".equals(dataVersion)) {
                            // 无升级包，直接提示
                            return UpgradeResult.NONE;
                        }
                        // 请求升级，并选择提示与否？
                        return UpgradeResult.SELECT;
                    }
                    return UpgradeResult.FAIL;
            }
            return UpgradeResult.FAIL;
        }

        /**
         * The path varargs are ignored; execute is called with a single null.
         */
        protected UpgradeResult doInBackground(String... path) {
            return checkUpgrade(path);
        }

        /**
         * Like installApk, but reads apkName from downloadDir and has no length check. It finishes
         * the activity and ends the process.
         */
        public void installApp() {
            // 提示为成功下载，并安装
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(new File(downloadDir, apkName)), "application/vnd.android.package-archive");
            appContext.startActivity(i);
            getActivity().finish();
            System.exit(0);
        }

        /**
         * Runs on the UI thread through onPostExecute and turns a result into dialog state. NONE
         * and FAIL restyle progressDialog into a closable success or error box. SUCCESS installs
         * the APK or finishes the data installation, and CANCEL shows a toast. SELECT builds the
         * confirm prompt. NOTSHOW has no branch, so the startup run ends without showing anything.
         */
        protected void handleResult(UpgradeResult result) {
            if (result == UpgradeResult.NONE) {
                // 显示无新版本更新
                progressDialog.setTitleText(DeviceInfo.getResourceString(getActivity().getResources(), R.string.prefer_upgrade_none))
                        .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm))
                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                progressDialog.setCanceledOnTouchOutside(true);
            } else if (result == UpgradeResult.FAIL) {
                // 显示连接服务器失败
                progressDialog.setTitleText(DeviceInfo.getResourceString(getActivity().getResources(), R.string.prefer_upgrade_fail))
                        .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm))
                        .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                progressDialog.setCanceledOnTouchOutside(true);
            } else if (result == UpgradeResult.SUCCESS) {
                switch (type) {
                    case APP:
                        installApp();
                        RadarConfig.appUpgraded = true;
                        getActivity().finish();
                        break;
                    case DATA:
                        onDataInstalled();
                        break;
                }
            } else if (result == UpgradeResult.CANCEL) {
                Toast.makeText(getActivity(),
                        DeviceInfo.getResourceString(getResources(), R.string.prefer_upgrade_cancel),
                        Toast.LENGTH_SHORT).show();
            } else if (result == UpgradeResult.SELECT) {
                // 显示询问对话框
                progressDialog.setTitleText(DeviceInfo.getResourceString(getActivity().getResources(), R.string.prefer_upgrade_title))
                        .setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.upgrade_confirm))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Confirm sets the request flag for this type and posts message 1
                                // with the type to the handler, which runs a new DownloadTask;
                                // with the flag set, checkUpgrade downloads instead of prompting.
                                // Example: a data config with upgrade false and another version
                                // gives SELECT; confirm sets dataUpgradeFlag, and the second task
                                // downloads with resume.
                                progressDialog.dismissWithAnimation();
                                // 启动下载更新线程
                                if (type == UpgradeType.DATA) {
                                    dataUpgradeFlag = true;
                                } else {
                                    appUpgradeRequested = true;
                                }
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                msg.obj = type;
                                handler.sendMessage(msg);
                            }
                        })
                        .setCancelText(DeviceInfo.getResourceString(getResources(), R.string.upgrade_cancel))
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                progressDialog.dismissWithAnimation();
                            }
                        })
                        .setCancelable(true);
                progressDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.show();
            }
        }

        /**
         * Must run before execute. DATA saves into the app's internal files directory; APP saves
         * into the external storage root, which is also where downloadApk writes.
         */
        public void setType(UpgradeType type) {
            this.type = type;
            switch (type) {
                case DATA:
                    downloadDir = appContext.getFilesDir();
                    break;
                case APP:
                    downloadDir = Environment.getExternalStorageDirectory();
                    break;
            }
        }

        /**
         * Caps the shown value at 99 so the dialog never reads 100 percent before handleResult
         * runs. The bar takes a fraction, so 42 becomes 0.42, and the title changes only for
         * positive values.
         */
        protected void updateProgress(Integer... progress) {
            if (progress[0] >= 100) {
                progress[0] = 99;
            }
            progressDialog.getProgressHelper().stopSpinning();
            progressDialog.getProgressHelper().setProgress((progress[0]) / 100f);
            if (progress[0] > 0) {
                progressDialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.prefer_app_downloading_tips) + progress[0] + "%");
            }
        }

        /**
         * Marks the bar full, closes the dialog and tells the listener, when one is set, through
         * onStatusIdle.
         */
        public void onDataInstalled() {
            Logger.error(TAG + " insall new data");
            progressDialog.getProgressHelper().setProgress(1.0f);
            progressDialog.dismiss();
            if (listener != null) {
                listener.onStatusIdle();
            }
        }

        /**
         * Sets running before the worker starts, then builds progressDialog. On the startup run
         * (appStartup true) it returns before styling or showing the dialog, so that check is
         * silent. Otherwise the dialog spins under a type-specific title. Its cancel button clears
         * running, which makes downloadFile return 2, and also sets appUpgradeRequested.
         */
        @Override
        protected void onPreExecute() {
            try {
                running = true;
                progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                if (appStartup) {
                    return;
                }
                switch (type) {
                    case APP:
                        progressDialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.prefer_app_check_tips));
                        break;
                    case DATA:
                        progressDialog.setTitleText(DeviceInfo.getResourceString(getResources(), R.string.prefer_data_check_tips));
                        break;
                }
                progressDialog.getProgressHelper().setBarColor(DeviceInfo.getResourceColor(getResources(), R.color.preferProgressColor));
                progressDialog.getProgressHelper().spin();
                progressDialog.setCancelable(false);
                progressDialog.setCancelText(DeviceInfo.getResourceString(getResources(), R.string.download_cancel));
                progressDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        Logger.verbose(TAG + " cancel downloading");
                        running = false;
                        appUpgradeRequested = true;
                        progressDialog.dismissWithAnimation();
                    }
                });
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives the values published by downloadFile, on the UI thread.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPostExecute(UpgradeResult result) {
            handleResult(result);
        }

        /**
         * Empty because cancellation goes through the running flag, not AsyncTask.cancel.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Wheel adapter showing one speed-limit icon per row from
     * TrafficFacilityMap.speedLimitOptionIcons. Text is empty and the row count is the icon
     * array's length, so wheel index i is what getSpeedLimit(i) converts back to a speed.
     */
    private class SpeedWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
        protected SpeedWheelAdapter(Context context) {
            super(context, R.layout.item_speedlimitwheel, 0);
        }

        @Override
        protected CharSequence getItemText(int position) {
            return "";
        }

        @Override
        public int getItemsCount() {
            return TrafficFacilityMap.speedLimitOptionIcons.length;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup arg2) {
            // super.getItem inflates or reuses item_speedlimitwheel. The icon is set on every call
            // so a recycled row does not keep its previous image.
            View view = super.getItem(index, convertView, arg2);
            ImageView icon = (ImageView) view.findViewById(R.id.speedlimit);
            icon.setImageResource(TrafficFacilityMap.speedLimitOptionIcons[index]);
            return view;
        }
    }

    /**
     * Same as SpeedWheelAdapter but over extendedSpeedLimitIcons. Both mute wheels share this
     * table, indexed through findExtendedSpeedLimitKey and getExtendedSpeedLimit.
     */
    private class RadarMuteWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
        protected RadarMuteWheelAdapter(Context context) {
            super(context, R.layout.item_speedlimitwheel, 0);
        }

        @Override
        protected CharSequence getItemText(int position) {
            return "";
        }

        @Override
        public int getItemsCount() {
            return TrafficFacilityMap.extendedSpeedLimitIcons.length;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup arg2) {
            View view = super.getItem(index, convertView, arg2);
            ImageView icon = (ImageView) view.findViewById(R.id.speedlimit);
            icon.setImageResource(TrafficFacilityMap.extendedSpeedLimitIcons[index]);
            return view;
        }
    }

    /**
     * Lists RadarConfig.comPorts as text rows; a null list gives an empty wheel.
     */
    private class SerialWheelAdapter extends kankan.wheel.widget.adapters.AbstractWheelTextAdapter {
        protected SerialWheelAdapter(Context context) {
            super(context, R.layout.item_serialwheel, 0);
        }

        @Override
        protected CharSequence getItemText(int position) {
            return "";
        }

        @Override
        public int getItemsCount() {
            return RadarConfig.comPorts != null ? RadarConfig.comPorts.size() : 0;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup arg2) {
            View view = super.getItem(index, convertView, arg2);
            TextView serialPath = (TextView) view.findViewById(R.id.serialpath);
            serialPath.setText(RadarConfig.comPorts.get(index));
            return view;
        }
    }


    /**
     * Fields are set in dependency order. appContext and handler come first because listeners and
     * tasks use them. prefs is set before any init method because the listeners save through it,
     * and inflater before the init calls that inflate popups. Init order also decides shared
     * fields such as confirmButton, where the last assignment wins. The startup version check runs
     * after all views exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        appContext = getActivity().getApplicationContext();
        apiClient = new OkHttpLoader();
        // A no-argument Handler binds to the current thread's Looper, here the main thread. So
        // DownloadTask.execute inside handleMessage runs on the UI thread, as AsyncTask requires.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case 1: {
                            // 处理所确认的升级更新
                            downloadTask = new DownloadTask();
                            downloadTask.setType((UpgradeType) msg.obj);
                            // The single null cast to String matches the varargs; checkUpgrade
                            // ignores it.
                            downloadTask.execute((String) null);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // MODE_PRIVATE file shared by every setting key used below: radar_status, radar_mute,
        // edog_mute, speed_mute, alert_mode, auto_boot, radar and serial_device.
        prefs = appContext.getSharedPreferences("radar_status_pref", Context.MODE_PRIVATE);
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view.
        rootView = inflater.inflate(R.layout.fragment_preference, container, false);
        this.inflater = getActivity().getLayoutInflater();
        // 初始化雷达状态选择对话框
        initRadarStatusPopup();
        // 初始化雷达静音选择对话框
        initRadarMutePopup();
        // 初始化速度提示选择对话框
        initSpeedMutePopup();
        // 初始化电子狗静音选择对话框
        initEdogMutePopup();
        // 初始化报警模式选择对话框
        initAlertModePopup();
        initRadarDevice();
        // 初始化应用升级
        initAppUpgrade();
        // 初始化数据升级
        initDataUpgrade();

        // 初始化自动启动选择对话框
        initAutoBootPopup();

        // 初始化雷达模式
        initRadarPopup();
        // 初始化关于选择对话框
        initAbout();

        // Silent check: no checking dialog appears, but an available update still opens the
        // confirm prompt.
        checkAppVersion(false);

        return rootView;
    }


    /**
     * Builds the speed warning popup and its row. Unlike the mute popups, confirm only saves
     * speed_mute and updates the row; it neither writes system settings nor broadcasts. The row
     * shows the mute text for -1 and value plus unit for anything else.
     */
    private void initSpeedMutePopup() {
        View contentView = inflater.inflate(R.layout.popup_speed_mute, null);

        // Full-screen focusable popup. Outside touches do not dismiss it, so only confirm or
        // cancel closes it.
        speedMutePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        speedMutePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        speedMutePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        speedMutePopup.setTouchable(true);
        speedMutePopup.setOutsideTouchable(false);
        speedMutePopup.setAnimationStyle(R.style.PopupAnimation);

        speedMuteConfirm = (TextView) contentView.findViewById(R.id.prefer_radar_confirm);
        speedMuteConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel index is turned back into a speed through the plain speed-limit table,
                // the inverse of the findSpeedLimitKey call used below to position the wheel.
                RadarConfig.speedMute = TrafficFacilityMap.getInstance().getSpeedLimit(speedWheel.getCurrentItem());
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putInt("speed_mute", RadarConfig.speedMute);
                        preferencesEditor.commit();
                    }
                });
                if (RadarConfig.speedMute == -1) {
                    speedValueText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
                } else {
                    speedValueText.setText(RadarConfig.speedMute +
                            DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
                }
                speedMutePopup.dismiss();
            }
        });

        speedMuteCancel = (TextView) contentView.findViewById(R.id.prefer_radar_cancel);
        speedMuteCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speedMutePopup.dismiss();
            }
        });

        speedWheel = (WheelView) contentView.findViewById(R.id.prefer_wheel_speed);
        // Five rows are visible and the wheel is cyclic, so scrolling past the last speed wraps to
        // the first.
        speedWheel.setVisibleItems(5);
        speedWheel.setWheelForeground(R.xml.prefer_wheel_val_shape);
        speedWheel.setShadowColor(getActivity().getResources().getColor(R.color.preferWheelShadowStartColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowMiddleColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowEndColor));
        speedWheel.setViewAdapter(new SpeedWheelAdapter(getActivity()));
        speedWheel.setCurrentItem(TrafficFacilityMap.getInstance().findSpeedLimitKey(RadarConfig.speedMute));
        speedWheel.setCyclic(true);

        // 预加载速度提示设置显示
        speedWarnLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_speed_warn);
        // speedWarn 0 hides the row, but the popup is still built and the text still filled.
        if (RadarConfig.speedWarn == 0) {
            speedWarnLayout.setVisibility(View.GONE);
        }

        speedValueText = (TextView) rootView.findViewById(R.id.prefer_speed_value);
        if (RadarConfig.speedMute == -1) {
            speedValueText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
        } else {
            speedValueText.setText(RadarConfig.speedMute +
                    DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
        }
        speedWarnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedMutePopup();
            }
        });
    }

    /**
     * Builds the radar mute popup and its row. Confirm maps the wheel index through the extended
     * table and optionally mirrors the value into system settings. It then saves radar_mute,
     * updates the row text and broadcasts a RadarState carrying only the mute.
     */
    private void initRadarMutePopup() {
        View contentView = inflater.inflate(R.layout.popup_radarmute, null);

        radarMutePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        radarMutePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        radarMutePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        radarMutePopup.setTouchable(true);
        radarMutePopup.setOutsideTouchable(false);
        radarMutePopup.setAnimationStyle(R.style.PopupAnimation);

        confirmButton = (TextView) contentView.findViewById(R.id.prefer_radar_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadarConfig.radarMute = TrafficFacilityMap.getInstance().getExtendedSpeedLimit(radarMuteWheel.getCurrentItem());
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Written only when writeSystemMute is 1. Settings.System writes need the
                        // write-settings permission, and this runs on the pool thread together
                        // with the preference save.
                        if (RadarConfig.writeSystemMute == 1) {
                            Settings.System.putInt(getActivity().getContentResolver(),
                                    "radar_mute_value",
                                    RadarConfig.radarMute);
                        }

                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putInt("radar_mute", RadarConfig.radarMute);
                        preferencesEditor.commit();
                    }
                });
                if (RadarConfig.radarMute > 0) {
                    radarMuteText.setText(RadarConfig.radarMute +
                            DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
                } else if (RadarConfig.radarMute == -1) {
                    radarMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
                } else if (RadarConfig.radarMute == -2) {
                    radarMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_sound));
                }
                RadarState radarState = new RadarState();
                radarState.setMute(RadarConfig.radarMute);
                broadcastRadarState(radarState);
                radarMutePopup.dismiss();
            }
        });

        cancelButton = (TextView) contentView.findViewById(R.id.prefer_radar_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radarMutePopup.dismiss();
            }
        });

        radarMuteWheel = (WheelView) contentView.findViewById(R.id.prefer_wheel_speed);
        // Ten rows are visible, and the wheel is cyclic like the speed wheel.
        radarMuteWheel.setVisibleItems(10);
        radarMuteWheel.setWheelForeground(R.xml.prefer_wheel_val_shape);
        radarMuteWheel.setShadowColor(getActivity().getResources().getColor(R.color.preferWheelShadowStartColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowMiddleColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowEndColor));
        radarMuteWheel.setViewAdapter(new RadarMuteWheelAdapter(getActivity()));
        radarMuteWheel.setCurrentItem(TrafficFacilityMap.getInstance()
                .findExtendedSpeedLimitKey(RadarConfig.radarMute));
        radarMuteWheel.setCyclic(true);

        // 初始化雷达静音设置显示
        radarMuteLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_radar_mute_ll);
        radarMuteText = (TextView) rootView.findViewById(R.id.prefer_rader_mute_result);
        if (RadarConfig.radarMute > 0) {
            radarMuteText.setText(RadarConfig.radarMute +
                    DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
        } else if (RadarConfig.radarMute == -1) {
            radarMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
        } else if (RadarConfig.radarMute == -2) {
            radarMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_sound));
        }
        radarMuteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRadarMutePopup();
            }
        });
    }

    /**
     * Builds the status popup of three radios and the row showing the current status. A radio
     * change sets the row text and RadarConfig.radarStatus by ordinal, saves radar_status,
     * broadcasts and closes the popup.
     */
    private void initRadarStatusPopup() {
        radarStatusView = inflater.inflate(R.layout.popup_radarstatus, null);

        radarStatusPopup = new PopupWindow(radarStatusView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        radarStatusPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        radarStatusPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        radarStatusPopup.setTouchable(true);
        // Outside touches close this popup. The background drawable is what lets PopupWindow
        // detect those touches on older platform versions.
        radarStatusPopup.setOutsideTouchable(true);
        radarStatusPopup.setBackgroundDrawable(new BitmapDrawable());
        radarStatusPopup.setAnimationStyle(R.style.PopupAnimation);

        radarStatusGroup = (RadioGroup) radarStatusView.findViewById(R.id.radar_status_group);
        radarStatusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's checked id rather than checkedId. An unknown id leaves the
                // status unchanged, but it is still saved and broadcast.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_close:
                        radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_close));
                        RadarConfig.radarStatus = RadarStatus.CLOSE.ordinal();
                        break;
                    case R.id.radio_highway:
                        radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_highway));
                        RadarConfig.radarStatus = RadarStatus.HIGHWAY.ordinal();
                        break;
                    case R.id.radio_city:
                        radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_city));
                        RadarConfig.radarStatus = RadarStatus.CITY.ordinal();
                        break;
                    default:
                        break;
                }

                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putInt("radar_status", RadarConfig.radarStatus);
                        preferencesEditor.commit();
                    }
                });

                RadarState radarState = new RadarState();
                radarState.setStatus(RadarConfig.radarStatus);
                broadcastRadarState(radarState);

                radarStatusPopup.dismiss();
            }
        });

        // 初始化雷达状态设置显示
        appRadarLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_app_radar_ll);
        radarStatusText = (TextView) rootView.findViewById(R.id.prefer_rader_status_result);
        if (RadarConfig.radarStatus == RadarStatus.CITY.ordinal()) {
            radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_city));
        } else if (RadarConfig.radarStatus == RadarStatus.HIGHWAY.ordinal()) {
            radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_highway));
        } else if (RadarConfig.radarStatus == RadarStatus.CLOSE.ordinal()) {
            radarStatusText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_status_close));
        }
        appRadarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRadarStatusPopup();
            }
        });
        // The listener is already registered. If the layout starts with a different radio checked,
        // this call fires the listener once, so the current status is saved and broadcast during
        // setup.
        refreshRadarStatus();
    }

    /**
     * Same structure as the status popup, for the two alert modes. It saves alert_mode and
     * broadcasts a RadarState with only the mode set.
     */
    private void initAlertModePopup() {
        alertModeView = inflater.inflate(R.layout.popup_alertmode, null);

        alertModePopup = new PopupWindow(alertModeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        alertModePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertModePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        alertModePopup.setTouchable(true);
        alertModePopup.setOutsideTouchable(true);
        alertModePopup.setBackgroundDrawable(new BitmapDrawable());
        alertModePopup.setAnimationStyle(R.style.PopupAnimation);

        alertModeGroup = (RadioGroup) alertModeView.findViewById(R.id.alert_mode_group);
        alertModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_safe:
                        alertModeText.setText(DeviceInfo.getResourceString(getResources(), R.string.alert_mode_safe));
                        RadarConfig.alertMode = AlertMode.SAFE.ordinal();
                        break;
                    case R.id.radio_violation:
                        alertModeText.setText(DeviceInfo.getResourceString(getResources(), R.string.alert_mode_violation));
                        RadarConfig.alertMode = AlertMode.VIOLATATION.ordinal();
                        break;
                    default:
                        break;
                }

                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putInt("alert_mode", RadarConfig.alertMode);
                        preferencesEditor.commit();
                    }
                });

                RadarState radarState = new RadarState();
                radarState.setAlertMode(RadarConfig.alertMode);
                broadcastRadarState(radarState);

                alertModePopup.dismiss();
            }
        });

        // 初始化报警模式设置显示
        alertModeLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_alert_ll);
        alertModeText = (TextView) rootView.findViewById(R.id.prefer_alert_mode_result);
        if (RadarConfig.alertMode == AlertMode.SAFE.ordinal()) {
            alertModeText.setText(DeviceInfo.getResourceString(getResources(), R.string.alert_mode_safe));
        } else if (RadarConfig.alertMode == AlertMode.VIOLATATION.ordinal()) {
            alertModeText.setText(DeviceInfo.getResourceString(getResources(), R.string.alert_mode_violation));
        }
        alertModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertModePopup();
            }
        });
        // As in initRadarStatusPopup, checking the radio here can fire the listener already
        // attached.
        refreshAlertMode();
    }

    /**
     * Reuses the radar mute layout and adapter for the e-dog mute value. Confirm saves edog_mute
     * and broadcasts but writes nothing to system settings. The row is hidden when edogSetting is
     * 0.
     */
    private void initEdogMutePopup() {
        View contentView = inflater.inflate(R.layout.popup_radarmute, null);

        edogMutePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        edogMutePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        edogMutePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        edogMutePopup.setTouchable(true);
        edogMutePopup.setOutsideTouchable(false);
        edogMutePopup.setAnimationStyle(R.style.PopupAnimation);

        // Reassigns the shared button fields; the radar mute popup's listeners stay on its own
        // buttons.
        confirmButton = (TextView) contentView.findViewById(R.id.prefer_radar_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadarConfig.edogMute = TrafficFacilityMap.getInstance().getExtendedSpeedLimit(edogMuteWheel.getCurrentItem());
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putInt("edog_mute", RadarConfig.edogMute);
                        preferencesEditor.commit();
                    }
                });
                if (RadarConfig.edogMute > 0) {
                    edogMuteText.setText(RadarConfig.edogMute +
                            DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
                } else if (RadarConfig.edogMute == -1) {
                    edogMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
                } else if (RadarConfig.edogMute == -2) {
                    edogMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_sound));
                }

                RadarState radarState = new RadarState();
                radarState.setEdogMute(RadarConfig.edogMute);
                broadcastRadarState(radarState);

                edogMutePopup.dismiss();
            }
        });

        cancelButton = (TextView) contentView.findViewById(R.id.prefer_radar_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edogMutePopup.dismiss();
            }
        });

        edogMuteWheel = (WheelView) contentView.findViewById(R.id.prefer_wheel_speed);
        edogMuteWheel.setVisibleItems(10);
        edogMuteWheel.setWheelForeground(R.xml.prefer_wheel_val_shape);
        edogMuteWheel.setShadowColor(getActivity().getResources().getColor(R.color.preferWheelShadowStartColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowMiddleColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowEndColor));
        edogMuteWheel.setViewAdapter(new RadarMuteWheelAdapter(getActivity()));
        edogMuteWheel.setCurrentItem(TrafficFacilityMap.getInstance()
                .findExtendedSpeedLimitKey(RadarConfig.edogMute));
        edogMuteWheel.setCyclic(true);

        // 初始化电子狗静音设置显示
        edogMuteLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_edog_mute_ll);
        edogMuteText = (TextView) rootView.findViewById(R.id.prefer_edog_mute_result);
        if (RadarConfig.edogMute > 0) {
            edogMuteText.setText(RadarConfig.edogMute +
                    DeviceInfo.getResourceString(getResources(), R.string.speed_unit));
        } else if (RadarConfig.edogMute == -1) {
            edogMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_mute));
        } else if (RadarConfig.edogMute == -2) {
            edogMuteText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_sound));
        }
        edogMuteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEdogMutePopup();
            }
        });
        if (RadarConfig.edogSetting == 0) {
            edogMuteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the auto-boot popup. The radio is set from autoBootSetting before the listener is
     * attached, so setup saves nothing. A change sets 1 for on or 0 for off, saves auto_boot and
     * closes the popup, with no broadcast.
     */
    private void initAutoBootPopup() {
        View contentView = inflater.inflate(R.layout.popup_autoboot, null);

        autoBootPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        autoBootPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        autoBootPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        autoBootPopup.setTouchable(true);
        autoBootPopup.setOutsideTouchable(true);
        autoBootPopup.setBackgroundDrawable(new BitmapDrawable());

        autoBootPopup.setAnimationStyle(R.style.PopupAnimation);

        autoBootGroup = (RadioGroup) contentView.findViewById(R.id.auto_boot_group);
        if (RadarConfig.autoBootSetting == 1) {
            RadioButton radioButton = (RadioButton) contentView.findViewById(R.id.radio_auto_boot_on);
            radioButton.setChecked(true);
        } else if (RadarConfig.autoBootSetting == 0) {
            RadioButton radioButton = (RadioButton) contentView.findViewById(R.id.radio_auto_boot_off);
            radioButton.setChecked(true);
        }
        autoBootGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_auto_boot_on:
                        autoBootText.setText(DeviceInfo.getResourceString(getResources(), R.string.auto_boot_on));
                        RadarConfig.autoBootSetting = 1;
                        break;
                    case R.id.radio_auto_boot_off:
                        autoBootText.setText(DeviceInfo.getResourceString(getResources(), R.string.auto_boot_off));
                        RadarConfig.autoBootSetting = 0;
                        break;
                    default:
                        break;
                }

                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putInt("auto_boot", RadarConfig.autoBootSetting);
                        preferencesEditor.commit();
                    }
                });
                autoBootPopup.dismiss();
            }
        });

        // 初始化自动启动设置显示
        autoBootLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_boot_ll);
        autoBootText = (TextView) rootView.findViewById(R.id.prefer_auto_boot_result);
        if (RadarConfig.autoBootSetting == 1) {
            autoBootText.setText(DeviceInfo.getResourceString(getResources(), R.string.auto_boot_on));
        } else if (RadarConfig.autoBootSetting == 0) {
            autoBootText.setText(DeviceInfo.getResourceString(getResources(), R.string.auto_boot_off));
        }
        // With showAutoBoot 0 the row is hidden and gets no click listener, so the popup cannot be
        // opened from it.
        if (RadarConfig.showAutoBoot == 0) {
            autoBootLayout.setVisibility(View.GONE);
        } else {
            autoBootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAutoBootPopup();
                }
            });
        }
    }

    // 初始化雷达模式设置
    private void initRadarPopup() {
        radarLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_radar_ll);
        radarText = (TextView) rootView.findViewById(R.id.prefer_radar_result);
        if (RadarConfig.radarSetting == 1) {
            radarText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_off));
        } else if (RadarConfig.radarSetting == 0) {
            radarText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_on));
        }
        // A row click shows a fixed toast message instead of the popup, so the radarPopup built
        // and wired below is not opened from this row.
        radarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(appContext, "功能暂时不可用", Toast.LENGTH_SHORT).show();
            }
        });

        radarView = inflater.inflate(R.layout.popup_radar, null);

        radarPopup = new PopupWindow(radarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        radarPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        radarPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        radarPopup.setTouchable(true);
        radarPopup.setOutsideTouchable(true);
        radarPopup.setBackgroundDrawable(new BitmapDrawable());
        radarPopup.setAnimationStyle(R.style.PopupAnimation);

        radarGroup = (RadioGroup) radarView.findViewById(R.id.radar_group);
        // Radios are set before the listener is attached, so this initial check neither saves nor
        // broadcasts.
        if (RadarConfig.radarSetting == 1) {
            RadioButton radioButton = (RadioButton) radarView.findViewById(R.id.radio_radar_off);
            radioButton.setChecked(true);
        } else if (RadarConfig.radarSetting == 0) {
            RadioButton radioButton = (RadioButton) radarView.findViewById(R.id.radio_radar_on);
            radioButton.setChecked(true);
        }
        // Runs RadarConfig.applyMode once at setup on a pool thread, the same kind of worker used
        // after a change.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                RadarConfig.applyMode();
            }
        });

        radarGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.radio_radar_on:
                        radarText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_on));
                        RadarConfig.radarSetting = 0;
                        break;
                    case R.id.radio_radar_off:
                        radarText.setText(DeviceInfo.getResourceString(getResources(), R.string.radar_off));
                        RadarConfig.radarSetting = 1;
                        break;
                    default:
                        break;
                }

                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // applyMode runs before the save, both on the same pool thread. The
                        // broadcast below goes out on the UI thread without waiting for either.
                        RadarConfig.applyMode();
                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putInt("radar", RadarConfig.radarSetting);
                        preferencesEditor.commit();
                    }
                });

                RadarState radarState = new RadarState();
                radarState.setRadarSwitch(RadarConfig.radarSetting);
                broadcastRadarState(radarState);

                radarPopup.dismiss();
            }
        });
        if (RadarConfig.showRadar == 0) {
            radarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A tap on the app upgrade row runs a visible version check when listener.checkNetwork()
     * allows it. The listener must be set by then, since it is called without a null check.
     */
    private void initAppUpgrade() {
        appUpgradeLayout = (LinearLayout) rootView.findViewById(R.id.prefer_app_upgrade_ll);
        appUpgradeText = (TextView) rootView.findViewById(R.id.prefer_app_upgrade);
        appUpgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处理程序升级
                if (listener.checkNetwork()) {
                    checkAppVersion(true);
                }
            }
        });
    }

    /**
     * Each tap builds a new DATA task, because an AsyncTask can execute once. setType runs first
     * so downloadDir points at internal storage.
     */
    private void initDataUpgrade() {
        dataUpgradeLayout = (LinearLayout) rootView.findViewById(R.id.prefer_data_upgrade_ll);
        dataUpgradeText = (TextView) rootView.findViewById(R.id.prefer_data_upgrade);
        dataUpgradeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处理数据升级
                if (listener.checkNetwork()) {
                    downloadTask = new DownloadTask();
                    downloadTask.setType(UpgradeType.DATA);
                    // 启动下载更新线程
                    downloadTask.execute((String) null);
                }
            }
        });
    }

    /**
     * The About dialog shows the app name and version plus record counts read from
     * RoadInfoDatabase at tap time. Each count goes through formatCount, so non-positive counts
     * show the loading text. The local dialog variable shadows the shared field, leaving any
     * upgrade dialog untouched.
     */
    private void initAbout() {
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.prefer_about_ll);
        aboutText = (TextView) rootView.findViewById(R.id.prefer_about);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示程序版本号
                SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
                dialog.setTitleText(DeviceInfo.getResourceString(getResources(), cn.pedant.SweetAlert.R.string.app_name) + " v" + BuildConfig.VERSION_NAME)
                        .setContentText(DeviceInfo.getResourceString(getResources(), R.string.fixdata_traffic) + formatCount(RoadInfoDatabase.getInstance(appContext).getTrafficCount()) + "\n" +
                                DeviceInfo.getResourceString(getResources(), R.string.fixdata_fix) + formatCount(RoadInfoDatabase.getInstance(appContext).getFixCount()) + "\n" +
                                DeviceInfo.getResourceString(getResources(), R.string.fixdata_flow) + formatCount(RoadInfoDatabase.getInstance(appContext).getFlowCount()) + "\n" +
                                DeviceInfo.getResourceString(getResources(), R.string.fixdata_area) + formatCount(RoadInfoDatabase.getInstance(appContext).getAreaCount()) + "\n" +
                                DeviceInfo.getResourceString(getResources(), R.string.fixdata_monitor) + formatCount(RoadInfoDatabase.getInstance(appContext).getMonitorCount()) + "\n" +
                                DeviceInfo.getResourceString(getResources(), R.string.fixdata_other) + formatCount(RoadInfoDatabase.getInstance(appContext).getOtherCount()) + "\n-------------------\n" +
                                DeviceInfo.getResourceString(getResources(), R.string.fixdata_total) + formatCount(RoadInfoDatabase.getInstance(appContext).getTotal()) + "\n-------------------\n" +
                                DeviceInfo.getResourceString(getResources(), R.string.company_name));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setConfirmText(DeviceInfo.getResourceString(getResources(), R.string.dialog_confirm));
                dialog.show();
            }
        });
    }

    /**
     * Builds the serial device popup with a wheel over RadarConfig.comPorts, starting at index 0.
     * Confirm stores the selected port in comPort and saves serial_device. The row itself shows a
     * fixed toast instead of the popup, displays the current comPort, and is hidden when
     * showDevice is 0.
     */
    private void initRadarDevice() {
        View contentView = inflater.inflate(R.layout.popup_radardevice, null);

        radarDevicePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        radarDevicePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        radarDevicePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        radarDevicePopup.setTouchable(true);
        radarDevicePopup.setOutsideTouchable(false);
        radarDevicePopup.setAnimationStyle(R.style.PopupAnimation);

        confirmButton = (TextView) contentView.findViewById(R.id.prefer_radar_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes straight from the wheel, so comPorts must be non-null and
                // non-empty when confirm is pressed.
                RadarConfig.comPort = RadarConfig.comPorts.get(serialWheel.getCurrentItem());
                ThreadPoolUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 保存模式到共享参数
                        SharedPreferences.Editor preferencesEditor = prefs.edit();
                        preferencesEditor.putString("serial_device", RadarConfig.comPort);
                        preferencesEditor.commit();
                    }
                });

                radarDevicePopup.dismiss();
            }
        });

        cancelButton = (TextView) contentView.findViewById(R.id.prefer_radar_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radarDevicePopup.dismiss();
            }
        });

        serialWheel = (WheelView) contentView.findViewById(R.id.prefer_wheel_serial);
        serialWheel.setVisibleItems(10);
        serialWheel.setWheelForeground(R.xml.prefer_wheel_val_shape);
        serialWheel.setShadowColor(getActivity().getResources().getColor(R.color.preferWheelShadowStartColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowMiddleColor),
                getActivity().getResources().getColor(R.color.preferWheelShadowEndColor));
        serialWheel.setViewAdapter(new SerialWheelAdapter(getActivity()));
        serialWheel.setCurrentItem(0);
        serialWheel.setCyclic(true);

        deviceLayout = (RelativeLayout) rootView.findViewById(R.id.prefer_device_ll);
        deviceText = (TextView) rootView.findViewById(R.id.prefer_device_result);
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.error(TAG + " radar device");
                Toast.makeText(appContext, "功能暂时不可用", Toast.LENGTH_SHORT).show();
            }
        });
        deviceText.setText(RadarConfig.comPort);
        if (RadarConfig.showDevice == 0) {
            deviceLayout.setVisibility(View.GONE);
        }
    }
}
