/*
 * Merges Android system fixes from SystemLocator and Baidu SDK results from BaiduLocator into one
 * LocationInfo, then reports it to a single LocationCallback. The constructor makes this object
 * the listener of both locators; start runs both at 1000 ms and stop halts both. System fixes
 * always overwrite the record and notify. Baidu results are applied only when their type is not 61
 * and either the GPS provider is disabled or no city is known yet. Provider and GPS events become
 * status codes: 0 when disabled, 1 when enabled or without a recent fix, and 2 when a fix is
 * recent.
 */
package com.fennotix.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.fennotix.common.Logger;
import com.fennotix.model.LocationInfo;
import com.fennotix.util.LocationFormatter;

public class LocationProvider implements LocationListener,BDLocationListener{
	public final static String TAG = LocationProvider.class.getSimpleName() + "-";
	private SystemLocator systemLocator = null;
	private BaiduLocator baiduLocator = null;
	private LocationCallback callback = null;
	private LocationInfo locationInfo = null;
	/**
	 * Taken from elapsedRealtime in milliseconds at the last system fix; it stays 0 until the
	 * first fix arrives.
	 */
	private long lastFixTime = 0;
	/**
	 * Volatile because the provider callbacks write it and onReceiveLocation reads it, possibly on
	 * another thread; it changes only on provider enable or disable.
	 */
	private volatile boolean gpsEnabled = true;
	
    public LocationProvider(Context context){
    	
    	if(locationInfo == null){
    		locationInfo = new LocationInfo();
    	}
    	
    	if (systemLocator == null) {
    		systemLocator = new SystemLocator(context);
			systemLocator.setListener(this);
		}
    	    	 
        if(baiduLocator == null){
        	baiduLocator = new BaiduLocator(context);
		    baiduLocator.registerListener(this);
		}
    	
    }

    /**
     * Hands over the shared instance itself, so the callback sees later updates made to the same
     * object.
     */
    private void notifyCallback(){
    	if(callback != null){
            callback.onLocationChanged(locationInfo);
    	}
    }
	   
    public void start(){
    	
        if(baiduLocator != null){
        	baiduLocator.start(1000);
        } 
        
        if (systemLocator != null) {        	
        	systemLocator.requestUpdates(1000);
		}
    }
    
    public void setCallback(LocationCallback callback){
    	this.callback = callback;
    }
    
    public void stop(){    	 
    	
    	if (systemLocator != null) {
			systemLocator.stop();
		}
    	 
         if(baiduLocator != null){
        	 baiduLocator.stop();
         }
     
    }

    public LocationInfo getLocationInfo(){
        return locationInfo;
    }


	@Override
	public void onLocationChanged(Location location) {
		Logger.error(TAG + "onLocationChanged " + LocationFormatter.describeLocation(location));

		// The record is updated even with no callback set; it can still be read through
		// getLocationInfo.
		if(location != null){
			lastFixTime = SystemClock.elapsedRealtime();
	    	locationInfo.updateFromGps(location);
	    	notifyCallback();
        }
	
		
	}

	@Override
	public void onProviderDisabled(String provider) {
        Logger.error(TAG + " providdisabled");
        gpsEnabled = false;
        if(callback != null){
            callback.onStatusChanged(0);
        }
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.error(TAG + " providerenabled");
		gpsEnabled = true;
		if(callback != null){
			callback.onStatusChanged(1);
        }
	}

	/**
	 * SystemLocator's GpsStatus listener also calls this, passing the GPS event code as status.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.error(TAG + "onStatusChanged status is " + status + " provider is " + provider);
		
		if(callback != null){
            // The first-fix event is only logged and gives the callback no status.
            if(status == GpsStatus.GPS_EVENT_FIRST_FIX){
            	Logger.error(TAG + " first fix");
            }else if(status == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            	if(locationInfo != null){
            		// a fix counts as current if it arrived within the last 4 seconds
            		boolean fixed = locationInfo.getLongitude() != null && SystemClock.elapsedRealtime() - lastFixTime < 4000;

            		// With the last fix at 10,000 ms, an event at 13,500 ms gives 3,500 < 4,000
            		// and so 2; an event at 14,000 ms gives 1.
            		if(fixed){
            			callback.onStatusChanged(2);
            		}else{
            			callback.onStatusChanged(1);
            		}

	    	    }
            }
		}
		
	}

	@Override
	public void onReceiveLocation(BDLocation location) {

		try{

			if(location == null)
				return;

			// 61 is the type that LocationInfo.updateFromBaidu maps to GPS.
			if(location.getLocType() == 61)
				return; //if get gps location, ignore baidu location

			// Once a city is known and GPS is on, only system fixes move the position; Baidu takes
			// over again only after onProviderDisabled.
			if(gpsEnabled && locationInfo != null && !TextUtils.isEmpty(locationInfo.getCity()))
				return; //if gps enabled and already got useful city info, ignore baidu location

			if (locationInfo != null) {
				locationInfo.updateFromBaidu(location);
				notifyCallback();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
