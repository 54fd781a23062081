// Stand-in for the Baidu location SDK (com.baidu.location): one location result, a plain data
// holder. The stand-in client produces none itself; whoever delivers a result fills it in.
package com.baidu.location;

public class BDLocation {
    private double latitude;
    private double longitude;
    private float direction;
    private float speed;
    private int locType;
    private String province;
    private String city;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Heading in degrees. */
    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Result code, as the app reads it: 61 GPS, 161 network, 65 cache, 66 offline; 62, 63, 67, 68
     * and above 161 errors.
     */
    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
