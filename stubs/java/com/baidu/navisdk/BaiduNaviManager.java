// Stand-in for the Baidu navigation SDK (com.baidu.navisdk): the engine needs no native
// libraries here, so initEngine reports start, a passed key check and success at once, on the
// caller's thread.
package com.baidu.navisdk;

import android.app.Activity;
import android.util.Log;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

public class BaiduNaviManager {
    private static final String TAG = "BaiduNaviManager";
    private static BaiduNaviManager instance;

    private BaiduNaviManager() {
    }

    public static synchronized BaiduNaviManager getInstance() {
        if (instance == null) {
            instance = new BaiduNaviManager();
        }
        return instance;
    }

    public void initEngine(Activity activity, String sdcardPath,
            BNaviEngineManager.NaviEngineInitListener initListener,
            LBSAuthManagerListener authListener) {
        Log.i(TAG, "initEngine sdcard=" + sdcardPath);
        if (initListener != null) {
            initListener.engineInitStart();
        }
        if (authListener != null) {
            authListener.onAuthResult(0, "key accepted");
        }
        if (initListener != null) {
            initListener.engineInitSuccess();
        }
    }
}
