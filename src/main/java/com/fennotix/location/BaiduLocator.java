/*
 * Wraps one Baidu LocationClient, created in the constructor, for its owner. registerListener
 * keeps one listener and registers it at once. start builds fresh client options from the
 * interval, registers that listener again and starts the client. stop halts the client if it is
 * running and unregisters the listener. Calls therefore go constructor, registerListener, then
 * start and stop in any number of rounds.
 */
package com.fennotix.location;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLocator{
	private final static String TAG = BaiduLocator.class.getSimpleName() + "-";
	private Context context;
	
	private LocationClient client = null;

	private BDLocationListener listener = null;
	
	public BaiduLocator(Context context) {
		this.context = context;
		client = new LocationClient(this.context);
	}
	
	/**
	 * Unregisters the listener even if the client was never started; the listener field itself is
	 * kept, and start registers it again.
	 */
	public void stop(){
    	// Checking isStarted lets stop be called before start or twice without stopping an idle
    	// client.
    	if(client.isStarted()){
    		client.stop();
    	}
    	
    	if(listener != null){
    		client.unRegisterLocationListener(listener);
    	}
		
	}
	
	/**
	 * frequent becomes the scan span in milliseconds; LocationProvider passes 1000, one request
	 * per second.
	 */
	public void start(int frequent){
        //set
    	LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setCoorType("gcj02");//设置坐标类型为gcj02
        option.setScanSpan(frequent);//设置发起定位请求的间隔时间
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setNeedDeviceDirect(true);
        option.setProdName("Acme-RadarSpeed");
        // A new option object is built on every start, so each call replaces whatever options an
        // earlier start set.
        client.setLocOption(option);
        
        //start
        if(listener != null){
        	client.registerLocationListener(listener);
        }
        client.start();
	}
	
	/**
	 * Passing null clears the field so start and stop skip registration, but a listener registered
	 * earlier is not unregistered here.
	 */
	public void registerListener(BDLocationListener listener){
		this.listener = listener;
		if(this.listener != null){
			client.registerLocationListener(listener);
		}
	}


}
