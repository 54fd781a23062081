package com.fennotix.host;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host rule for GpsStatus listeners, registered in robolectric.properties: Android 11 and later refuse
 * LocationManager.addGpsStatusListener only to apps that target Android 11 or later (BLOCK_GPS_STATUS_USAGE),
 * while Robolectric's shadow refuses it on every API level above 30. This follows the platform, so the app
 * (targetSdkVersion 22) registers its listener as it does on a device.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

    private final Set<GpsStatus.Listener> listeners = new LinkedHashSet<>();

    private static boolean blocked() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    @Implementation
    @Override
    protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (blocked()) {
            return super.addGpsStatusListener(listener);
        }
        listeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (blocked()) {
            super.removeGpsStatusListener(listener);
        }
        listeners.remove(listener);
    }

    @Override
    public synchronized List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<>(listeners);
    }
}
