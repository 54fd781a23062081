package com.fennotix.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host rule for GpsStatus listeners, registered in robolectric.properties: Android 11 and later refuse
 * LocationManager.addGpsStatusListener only to apps that target Android 11 or later (BLOCK_GPS_STATUS_USAGE),
 * while Robolectric's shadow refuses it on every API level above 30. This follows the platform: the app
 * (targetSdkVersion 22) registers its listener, hears of each GNSS status as on a device, and removes it again.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

    private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        // Apps that target Android 11 or later keep Robolectric's refusal. Only older targets get
        // the device behaviour below.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            return super.addGpsStatusListener(listener);
        }
        // new Handler() takes the calling thread's looper, so each status is posted back to the
        // thread that registered.
        Handler handler = new Handler();
        // Each satellite status is passed on as GPS_EVENT_SATELLITE_STATUS. Other GNSS events are
        // not forwarded.
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        // The listener is kept with its callback so that remove can find and unregister it.
        callbacks.put(listener, callback);
        return registerGnssStatusCallback(handler::post, callback);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            super.removeGpsStatusListener(listener);
        } else if (callbacks.containsKey(listener)) {
            unregisterGnssStatusCallback(callbacks.remove(listener));
        }
    }
}
