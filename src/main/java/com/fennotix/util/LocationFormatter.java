/*
 * Turns a Location into multi-line text, with its timestamp shown as local HH:mm.
 */
package com.fennotix.util;

import android.location.Location;

import java.util.Calendar;

public class LocationFormatter {
    public static String formatTime(long time) {
        Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(time);

        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);

        // Hour and minute are zero-padded in the default time zone, so 9:05 gives "09:05".
        return (h<10 ? ("0"+h) : (h)) + ":" + (m<10 ? ("0"+m) : (m));
    }

    public static String describeLocation(Location location) {
        // A null location gives a fixed string instead of an exception.
        if(location == null)
            return "location --> null";

        StringBuilder builder = new StringBuilder();
        // Each field goes on its own line, and every line after the first starts with ", ".
        builder.append("provider").append(" = ").append(location.getProvider())
                .append('\n');
        builder.append(", lon").append(" = ").append(location.getLongitude())
                .append('\n');
        builder.append(", lat").append(" = ").append(location.getLatitude())
                .append('\n');
        builder.append(", dir").append(" = ").append(location.getBearing())
                .append('\n');
        // Accuracy and bearing are appended as raw floats, without units.
        builder.append(", accuray").append(" = ").append(location.getAccuracy())
                .append('\n');

        // getSpeed is m/s; times 3.6 gives km/h.
        builder.append(", speed").append(" = ").append(location.getSpeed()*3.6).append("km/h")
                .append('\n');

        builder.append(", time").append(" = ").append(formatTime(location.getTime()))
                .append('\n');

        return builder.toString();
    }
}
