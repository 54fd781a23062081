/*
 * Declares what the radar fragments can ask of their host, in groups: alert-band and GPS display
 * updates, fix data and failures, page switching and guide control, weather, traffic and city
 * queries with access to the current fix and GPS state, network and vehicle data, and
 * connection-state reports.
 */
package com.fennotix.alert;

import com.fennotix.model.IndexDetail;
import com.fennotix.model.LocationInfo;
import com.fennotix.request.ResultListener;

/**
 * Calls the fragments make on their hosting activity (RadarActivity); the activity also receives
 * the request results as a ResultListener.
 */
public interface RadarView extends ResultListener {

	void showBandType(int type);
	void clearBandType();
	void onGpsStatusChanged(int newGpsStatus);
	void updateFixData(LocationInfo fixInfo);
	void onFixDataUpdate(LocationInfo fixInfo);
	void onRadarFailed();
	void refreshUiState();

	void returnToSpeed();
	void enterWeather();
	void enterTraffic();
	void enterPreference();
	void handleHome();
	void stopGuide();
	void setGuideVisible(boolean visible);

	void queryWeather(String cityName);
	void setTrafficCity(String name);
	LocationInfo currentFixData();
	void uploadTrafficReport(LocationInfo locationInfo);
	boolean isGpsReady();
	boolean onGpsDenied();

	boolean checkNetwork();
	void onVehicleInfo(IndexDetail info);
	void requestCityInfo(String cityName);

	void onConnectFail();
	void onRetryLater();
	void onStatusIdle();

}
