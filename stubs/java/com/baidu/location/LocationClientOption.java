// Stand-in for the Baidu location SDK (com.baidu.location): the request options a
// LocationClient is given (mode, coordinate type, scan interval, address/direction flags).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType = "gcj02";
    private int scanSpan = 0;
    private boolean needAddress = false;
    private boolean needDeviceDirect = false;
    private String prodName = null;

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Request interval in milliseconds; below 1000 means a single request. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    @Override
    public String toString() {
        return "LocationClientOption{mode=" + locationMode + ", coorType=" + coorType
                + ", scanSpan=" + scanSpan + ", needAddress=" + needAddress
                + ", needDeviceDirect=" + needDeviceDirect + ", prodName=" + prodName + "}";
    }
}
