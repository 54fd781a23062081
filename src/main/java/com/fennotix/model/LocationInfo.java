/*
 * Mutable position record that LocationProvider keeps as one instance and hands to every callback.
 * updateFromGps fills it from an Android Location, and updateFromBaidu fills it from a Baidu
 * BDLocation together with province and city names. Both store latitude and longitude as
 * Double.toString text. Province and city are written only while the city is still null, so the
 * first name found stays. warnType, speedLimit and distance change only through their setters.
 */
package com.fennotix.model;

import android.location.Location;

import com.baidu.location.BDLocation;

public class LocationInfo {
    private final static String TAG = LocationInfo.class.getSimpleName() + "-";
    /**
     * Latitude and longitude stay null until the first update, and LocationProvider uses a null
     * longitude to mean no fix yet.
     */
    private String latitude = null;
    private String longitude = null;
    private float bearing = 0f;
    private float speed = 0f;
    private String province = null;
    private String city = null;
    private String warnType = null;
    private String speedLimit = null;
    /**
     * Null until an update; updateFromBaidu can leave it at its previous value.
     */
    private LocationType source = null;
    private int   distance = 0;
    private long  time = 0;
    private int satelliteCount = 0;

    private String[] presetLatitudes = {"22.709543333333333", "22.70975", "22.70995833333333", "22.71006333333333", "22.710266666666666",
			  "22.710461666666667", "22.71064666666667", "22.710828333333332", "22.71091666666667", "22.711095",
			  "22.711371666666665", "22.711464999999997", "22.711661666666668", "22.711866666666666", "22.71206833333333",
			  "22.712266666666665", "22.71236333333333", "22.712555", "22.712746666666664", "22.712938333333334",
			  "22.713133333333335", "22.713334999999997", "22.713438333333336", "22.713743333333333", "22.713845",
			  "22.714045000000002", "22.71424833333333", "22.71435166666667", "22.714658333333333", "22.714854999999996",
              "22.714948333333336"};
    private String[] presetLongitudes = {"114.06209833333332", "114.06223", "114.06236333333332", "114.06242833333333", "114.06255833333334",
			   "114.06268", "114.06279500000001", "114.06290833333333", "114.06296499999999", "114.06308166666668",
			   "114.06325666666667", "114.06331333333334", "114.06342666666666", "114.06353833333333", "114.06366166666666",
			   "114.06378666666666", "114.06384666666666", "114.06396833333335", "114.06409000000001", "114.06421333333334",
			   "114.06433666666665", "114.06446666666668", "114.06453000000002", "114.06472000000001", "114.064785",
			   "114.06491166666667", "114.06504000000001", "114.065105", "114.065295", "114.06541666666665",
			   "114.06547833333335"};
    private float[] presetAltitudes = {29.811f, 30.387f, 30.685f, 30.113f, 30.656f,
			  27.852f, 29.904f, 29.957f, 30.447f, 30.544f,
			  30.152f, 29.064f, 26.734f, 28.248f, 29.055f,
			  30.068f, 29.971f, 30.263f, 30.788f, 30.847f,
			  30.572f, 30.442f, 29.533f, 30.349f, 30.563f,
			  29.925f, 30.410f, 30.569f, 29.685f, 30.070f,
              31.250f};
    private float[] presetBearings = {46, 47, 48, 47, 45, 
			 44, 42, 40, 41, 42,
			 42, 43, 44, 45, 46,
			 45, 44, 44, 44, 44, 
			 45, 46, 47, 46, 46,
			 46, 47, 47, 46, 44,
             43};


    public enum LocationType {GPS, NETWORK, OFFLINE, CACHE, ERROR}

    ;

    public String getLatitude() {
        return latitude;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Never touches province or city, so these come only from Baidu results.
     */
    public void updateFromGps(Location location) {
        setSource(LocationType.GPS);
        setLatitude(Double.toString(location.getLatitude()));
        setLongitude(Double.toString(location.getLongitude()));
        setBearing(location.getBearing());
        // getSpeed is in metres per second and times 3.6 gives km/h; from 5 m/s upward 8 is added,
        // so 10 m/s gives 36 + 8 = 44 and 4 m/s gives 14.4.
        if(location.getSpeed()>=5f)
        	setSpeed(location.getSpeed()*3.6f+8f);
        else
        	setSpeed(location.getSpeed()*3.6f);
        // This is the fix's wall-clock time in milliseconds, unlike the elapsedRealtime value
        // LocationProvider compares against.
        setTime(location.getTime());
    }

    public void updateFromBaidu(BDLocation location) {
        setLatitude(Double.toString(location.getLatitude()));
        setLongitude(Double.toString(location.getLongitude()));
        setBearing(location.getDirection());
        // Baidu's speed is stored as given, without the scaling that updateFromGps applies.
        setSpeed(location.getSpeed());

        // Types not matched here, such as 64, 69 to 160, or anything below 61, leave source as the
        // previous update set it.
        if (location.getLocType() == 61) {
            setSource(LocationType.GPS);
        } else if (location.getLocType() == 62) {
            setSource(LocationType.ERROR);
        } else if (location.getLocType() == 63) {
            setSource(LocationType.ERROR);
        } else if (location.getLocType() == 65) {
            setSource(LocationType.CACHE);
        } else if (location.getLocType() == 66) {
            setSource(LocationType.OFFLINE);
        } else if (location.getLocType() == 67) {
            setSource(LocationType.ERROR);
        } else if (location.getLocType() == 68) {
            setSource(LocationType.ERROR);
        } else if (location.getLocType() == 161) {
            setSource(LocationType.NETWORK);
        } else if (location.getLocType() > 161) {
            setSource(LocationType.ERROR);
        }

        // A result without a city still counts when source is GPS, which can also be a source kept
        // from an earlier update.
        if (location.getCity() != null || getSource() == LocationType.GPS) {
            String addr_province = location.getProvince();
            String addr_city = location.getCity();
            // Province is also set only in this window, so a result with a province but no city
            // can be followed by another result that overwrites the province.
            if (getCity() == null) {
                if (addr_province != null) {
                    // The text is cut at the first 省 if present; "AB省" gives "AB", and a name
                    // without it is kept whole.
                    int index = addr_province.indexOf("省");
                    if (index != -1) {
                        setProvince(addr_province.substring(0, index));
                    } else {
                        setProvince(addr_province);
                    }
                }

                if (addr_city != null) {
                    // Same cut at the first 市; "CD市X" gives "CD".
                    int index = addr_city.indexOf("市");
                    if (index != -1) {
                        setCity(addr_city.substring(0, index));
                    } else {
                        setCity(addr_city);
                    }
                }
            }
        }
    }

    public void setSource(LocationType source) {
        this.source = source;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public float getBearing() {
        return bearing;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setWarnType(String warnType) {
        this.warnType = warnType;
    }

    public String getWarnType() {
        return warnType;
    }

    public void setSpeedLimit(String speedLimit) {
        this.speedLimit = speedLimit;
    }

    public String getSpeedLimit() {
        return speedLimit;
    }

    public LocationType getSource() {
        return source;
    }

    public int getDistance() {
        return distance;
    }

    public long getTime() {
        return time;
    }

}
