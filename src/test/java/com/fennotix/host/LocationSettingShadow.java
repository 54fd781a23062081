package com.fennotix.host;

import android.content.ContentResolver;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Host rule for the location setting, registered in robolectric.properties: on a device,
 * Settings.Secure.isLocationProviderEnabled asks the location service, so it says what LocationManager
 * says (GPS on, until a test turns the provider off); Robolectric's location service answers false.
 */
@Implements(Settings.Secure.class)
public class LocationSettingShadow extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static boolean isLocationProviderEnabled(ContentResolver resolver, String provider) {
        // The resolver is ignored, and the answer follows whatever the test set on
        // LocationManager.
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class).isProviderEnabled(provider);
    }
}
