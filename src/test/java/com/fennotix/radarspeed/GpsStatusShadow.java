package com.fennotix.radarspeed;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The platform refuses GpsStatus listeners only to apps that target above Android 11; this app
 * targets 22, so SystemLocator's addGpsStatusListener is accepted. Robolectric's shadow refuses it
 * on every SDK above 30; this one keeps the platform's rule (no GPS status events are sent here).
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            return super.addGpsStatusListener(listener);
        }
        return true;
    }
}
