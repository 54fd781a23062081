/*
 * Receives LocationProvider's shared LocationInfo and its status codes 0, 1 or 2.
 */
package com.fennotix.location;

import com.fennotix.model.LocationInfo;

public interface LocationCallback {
    void onLocationChanged(LocationInfo location);

    void onStatusChanged(int status);

}
