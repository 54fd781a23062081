/*
 * Flat-earth approximations for geographic work: the distance in metres between two lat/lng
 * points, a lat/lng box around a point, and a compass heading window.
 */
package com.fennotix.util;

public class GeoUtils {
    private static final String TAG = GeoUtils.class.getSimpleName() + '-';
    /**
     * Latitude is measured in degrees north of the equator
     * Longitude is measured in degrees east of the prime meridian
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.PI*lat1/180f;
        double radLat2 = Math.PI*lat2/180f;

        // Longitude difference in radians, folded back to at most π in size. For example, 179° and
        // -179° give 358°, which becomes 2°; the sign may flip, but it is squared later.
        double a = Math.PI*lng1/180f - Math.PI*lng2/180f;

        if(a> Math.PI) a = 2* Math.PI - a;
        else if(a< -Math.PI) a = 2* Math.PI + a;

        // WGS84
        double b = 6378137*Math.cos(radLat1);
        double c = 6378137*(radLat1-radLat2);

        // East-west distance is scaled by the cosine of lat1 and joined by Pythagoras to the
        // north-south distance. For example, 0.001° of latitude gives 6378137 × 1.745e-5 ≈ 111.3
        // m.
        return Math.sqrt(b*b*a*a + c*c);
    }

    public static double[] boundingBox(double lat, double lng, int distanceInMeters) {
        final Double metersPerDegree = Double.valueOf(111293.63611111112D);
        final Double radPerDegree = Double.valueOf(0.017453292519943295D);

        // For example, 1000 m ≈ 0.00899° of latitude.
        Double distanceInDegree = (1 / metersPerDegree)*distanceInMeters;

        Double minLat = lat -distanceInDegree;
        Double maxLat = lat +distanceInDegree;

        // A degree of longitude shrinks by cos(lat), so at 60° the longitude span is twice the
        // latitude span. Near the poles the cosine nears zero and the span grows without bound.
        Double minLng = Double.valueOf(lng -
                distanceInMeters * (1 / Double.valueOf(metersPerDegree*Math.cos(radPerDegree*lat))));
        Double maxLng = Double.valueOf(lng +
                distanceInMeters * (1 / Double.valueOf(metersPerDegree*Math.cos(radPerDegree*lat))));

        return new double[] {minLat, minLng,  maxLat, maxLng};
    }

    public static int[] headingRange(int direction, int maxAngle) {
        // Adding 360 keeps both bounds non-negative. For example, direction 10 with maxAngle 30
        // gives {340, 40}, so a window that crosses north has min greater than max.
        return new int[] { (direction + 360 - maxAngle)%360, (direction + 360 + maxAngle)%360 };
    }

}
