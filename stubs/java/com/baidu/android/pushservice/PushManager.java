// Stand-in for the Baidu push SDK (com.baidu.android.pushservice): there is no push server
// here, so startWork/stopWork only keep a started flag.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";
    private static volatile boolean started = false;

    private PushManager() {
    }

    public static synchronized void startWork(Context context, int loginType, String key) {
        started = true;
        Log.i(TAG, "startWork loginType=" + loginType + " key=" + key);
    }

    public static synchronized void stopWork(Context context) {
        started = false;
        Log.i(TAG, "stopWork");
    }
}
