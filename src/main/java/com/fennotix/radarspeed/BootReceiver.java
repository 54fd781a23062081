package com.fennotix.radarspeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fennotix.anim.AnimUtils;
import com.fennotix.common.Logger;
import com.fennotix.common.RadarConfig;

/**
 * Starts RadarActivity after boot when the auto-boot setting is on. The setting is the
 * "auto_boot" int saved by the settings page (1 on, 0 off); before it is ever saved, the
 * AUTOBOOT value of the config file applies.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getSimpleName() + "-";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh process has not read the config file yet; its AUTOBOOT is the default.
        RadarConfig.loadConfig();
        SharedPreferences prefs = context.getSharedPreferences("radar_status_pref", Context.MODE_PRIVATE);
        // The config default is used only when the key is absent, so a saved 0 overrides an
        // AUTOBOOT of 1.
        int autoBoot = prefs.getInt("auto_boot", RadarConfig.autoBoot);
        Logger.warn(TAG + "boot completed, auto_boot is " + autoBoot);

        // Any value other than 1 leaves the app unstarted.
        if (autoBoot == 1) {
            AnimUtils.startRadarActivity(context);
        }
    }
}
