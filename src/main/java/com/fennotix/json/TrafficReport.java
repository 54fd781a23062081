/*
 * Mutable holder for one traffic report whose eight fields, including longitude, latitude,
 * speedLimit and timeStr, are all kept as raw strings with no parsing or validation. No
 * constructor is declared, so instances come from the implicit no-argument constructor and are
 * filled through the setters. Each field reads null until its setter is called.
 */
package com.fennotix.json;

public class TrafficReport {

	/**
	 * Builds a one-line dump with each field in single quotes; an unset field prints as 'null'
	 * because string concatenation turns a null reference into the text null.
	 */
	@Override
	public String toString() {
		return "TrafficReport{" +
				"address='" + address + '\'' +
				", warnType='" + warnType + '\'' +
				", direction='" + direction + '\'' +
				", speedLimit='" + speedLimit + '\'' +
				", longitude='" + longitude + '\'' +
				", latitude='" + latitude + '\'' +
				", timeStr='" + timeStr + '\'' +
				", mobileId='" + mobileId + '\'' +
				'}';
	}

	private String address;
	private String warnType;
	private String direction;
	private String speedLimit;
	private String longitude;
	private String latitude;
	private String timeStr;
	private String mobileId;

	public String getAddress() {
		return address;
	}

	public String getDirection() {
		return direction;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getMobileId() {
		return mobileId;
	}

	public String getSpeedLimit() {
		return speedLimit;
	}

	public String getTimeStr() {
		return timeStr;
	}

	public String getWarnType() {
		return warnType;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public void setSpeedLimit(String speedLimit) {
		this.speedLimit = speedLimit;
	}

	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}

	public void setWarnType(String warnType) {
		this.warnType = warnType;
	}
}
