package com.fennotix.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host rule for GpsStatus listeners, registered in robolectric.properties: Android 11 and later refuse
 * LocationManager.addGpsStatusListener only to apps that target Android 11 or later (BLOCK_GPS_STATUS_USAGE),
 * while Robolectric's shadow refuses it on every API level above 30. This follows the platform: the app
 * (targetSdkVersion 22) registers its listener, and it hears of each GNSS status as on a device.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            return super.addGpsStatusListener(listener);
        }
        Handler handler = new Handler();
        return registerGnssStatusCallback(handler::post, new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        });
    }
}
