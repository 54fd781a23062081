package com.fennotix.location;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

public class SystemLocator{
	public final static String TAG = SystemLocator.class.getSimpleName() + "-";
	private LocationManager locationManager = null;
	private TelephonyManager telephonyManager = null;
	private LocationListener listener = null;
	private GpsStatus.Listener gpsStatusListener = null;
	private Context context = null;
	private String lastCarrier = "";
	private String lastCellId = "";
	
	public SystemLocator(Context context){
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Does nothing unless a listener was set; requestUpdates can start the updates again.
	 */
	public void stop(){
		if (listener != null) {
			locationManager.removeUpdates(listener);
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
	}

	public void requestUpdates(int frequent){
    	Criteria criteria = new Criteria();
    	criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设置为最大精度
		criteria.setAltitudeRequired(false);// 不获取海拔信息
		criteria.setBearingRequired(true);// 获取方位信息
		criteria.setCostAllowed(false);// 不允许收费
		criteria.setSpeedRequired(true);// 获取速度信息
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);

		// Only enabled providers are considered, and the result may be a provider other than GPS;
		// with none enabled, GPS is asked, and its fixes come once it is turned on.
		String best = locationManager.getBestProvider(criteria, true); // 获取最佳定位提供者
		final String provider = best != null ? best : LocationManager.GPS_PROVIDER;

		// Nothing is registered unless setListener was called first.
		if (listener != null) {
			gpsStatusListener = new GpsStatus.Listener() {
				@Override
				public void onGpsStatusChanged(int event) {
					// GPS status events are passed on as the status argument, so a listener sees
					// GpsStatus event codes rather than provider status values.
					listener.onStatusChanged(provider, event, null);
				}
			};
			locationManager.addGpsStatusListener(gpsStatusListener);
			// A minimum distance of 0 means updates are limited by time only.
			locationManager.requestLocationUpdates(provider, frequent, 0, listener);
		}

	}
	
	public void setListener(LocationListener listener){
		this.listener = listener;
	}

}
