// Stand-in for the Baidu push SDK (com.baidu.android.pushservice): there is no push server
// here, so startWork/stopWork only write to the log (tag "PushManager").
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";

    private PushManager() {
    }

    public static void startWork(Context context, int loginType, String key) {
        Log.i(TAG, "startWork loginType=" + loginType + " key=" + key);
    }

    public static void stopWork(Context context) {
        Log.i(TAG, "stopWork");
    }
}
