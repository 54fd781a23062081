package com.fennotix.radarspeed;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fennotix.common.RadarConfig;
import com.fennotix.util.CrashHandler;

/**
 * Base of the app's activities: reads /etc/radar_config into RadarConfig and installs the crash
 * handler before the subclass builds its screens.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the config is already read when the platform restores
        // fragments there.
        RadarConfig.loadConfig();
        CrashHandler.getInstance().init(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

}
