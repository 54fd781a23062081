/*
 * Sends protobuf requests through ResourceLoader and turns the loader's callbacks into
 * ResultListener calls. Each callback is posted as a Message to a Handler made in the constructor,
 * so handleResult runs on that Handler's thread and dispatches on the message code: 0 means idle,
 * 1 a failure whose op code rides in the data bundle, 2 and 3 carry text, and 30 to 33 carry op
 * replies that are parsed into the cityInfo, params or trafficInfo fields before the listener is
 * called. requestTraffic reads the params left by an earlier op 31 reply, so a city lookup should
 * come first.
 */
package com.fennotix.request;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.fennotix.model.FetchResult;
import com.fennotix.model.IndexDetail;
import com.fennotix.net.LoadCallback;
import com.fennotix.net.ResourceLoader;
import com.fennotix.protocol.message.CityInfo;
import com.fennotix.protocol.message.CityResponse;
import com.fennotix.protocol.message.RadarData;
import com.fennotix.common.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * 保存异步请求回来的信息
 */
public class RequestHandler implements LoadCallback {

	private static final String TAG = RequestHandler.class.getSimpleName()
			+ "-";

	/**
	 * Built with no Looper argument, so the constructor must run on a thread with a Looper;
	 * results are delivered on that thread.
	 */
	private Handler handler;

	private ResultListener listener = null;

	/**
	 * One instance reused by every reportError call and overwritten each time.
	 */
	private FetchResult result = null;
	private CityInfo cityInfo = null;
	/**
	 * Filled by op 31 replies and read by requestTraffic; cleared at the start of each op 31
	 * parse.
	 */
	private HashMap<String, String> params = null;
	private RadarData trafficInfo = null;

	public RequestHandler() {
		result = new FetchResult();
		params = new HashMap<String, String>();

		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				handleResult(msg);
			}
		};
	}

	@Override
	public void onSuccess(int api, Object obj) {
		postMessage(api,obj);
	}

	@Override
	public void onStart(int code) {
		postMessage(code,null);		
	}

	@Override
	public void onFailure(int code) {
		// Failures travel as message code 1 with the failing op code under the bundle key "what",
		// unlike onSuccess and onStart, which use the code itself as the message code.
		sendMessageWithCode(1, null,code);
	}

	private void sendMessageWithCode(int msg, Object obj,int code) {
		Message message = new Message();
		message.what = msg;
		if (obj != null) {
			message.obj = obj;
		}
		message.getData().putInt("what",code);
		handler.sendMessage(message);
	}

	private void reportError(int code, Exception error) {
		result.code = code;
		result.error = error;
		listener.onError(result);
	}

	private void sendRequest(int op, String api, Object content) {
		ResourceLoader.load(false, op, api, content, this);
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * parse the response from server according to op code
	 * 
	 * @param op
	 *            operation type
	 * @param response
	 *            data loaded from server to parse
	 * @throws InvalidProtocolBufferException
	 */
	private void parseResponse(int op, byte[] response) throws InvalidProtocolBufferException {

		// An empty or missing reply skips parsing, so the listener then receives whatever the
		// field held from an earlier reply, or its initial value.
		if (response == null || response.length == 0) {
			return;
		}

		switch (op) {
		case 30:
			parseCityInfo(response);
			break;
		case 31:
			parseCityParams(response);
			break;
		case 32:
			parseTrafficInfo(response);
			break;
		case 33:
			ignoreResponse(response);
			break;
		default:
			break;
		}

	}

	private void parseCityInfo(byte[] response) throws InvalidProtocolBufferException {
		cityInfo = CityInfo.parseFrom(response);
	}

	private void parseCityParams(byte[] response) throws InvalidProtocolBufferException {

		CityResponse body = CityResponse.parseFrom(response);
		params.clear();
		List<String> keys = body.getKeyList();
		List<String> values = body.getValueList();
		// Keys and values are paired by index; a duplicate key keeps its last value, and a value
		// list shorter than the key list throws, which handleResult turns into an error report.
		for (int i = 0; i < keys.size(); i++) {
			params.put(keys.get(i), values.get(i));
		}

		// also need collect city id
		params.put("city_id", body.getCityId());
	}

	private void parseTrafficInfo(byte[] response) throws InvalidProtocolBufferException {
		trafficInfo = RadarData.parseFrom(response);
	}

	private void ignoreResponse(byte[] response) {
		// should do nothing here
	}
	
	/**
	 * hands a result to the listener by its what code, parsing op responses first
	 * 
	 * @param msg
	 */
	private void handleResult(Message msg) {

		Logger.error(TAG+"msg is "+msg.what);
		
		if (listener == null) {
			Logger.error(TAG + " listener is null ");
			return;
		}

		byte[] response = null;
		if (msg.obj != null) {
			response = (byte[]) msg.obj;
		}

		try {

			switch (msg.what) {
			case 0:
				listener.onIdle();
				break;
			case 1:
				Bundle result = msg.getData();
				int code = result.getInt("what");
				// Only an op 32 failure produces a listener call; other failure codes are dropped.
				switch (code) {
				case 32:
					listener.onTrafficFailed();
					break;
				default:
					break;
				}
				break;
			case 2:
				// The payload is decoded as UTF-8; a null payload throws here and ends in the
				// catch block.
				listener.onText(new String(response, "UTF-8"));
				break;
			case 30:
				parseResponse(msg.what, response);
				listener.onCityInfo(cityInfo);
				break;
			case 31:
				parseResponse(msg.what, response);
				listener.onCityParams(params);
				break;
			case 32:
				parseResponse(msg.what, response);
				listener.onTrafficInfo(trafficInfo);
				break;
			case 33:
				listener.onUploadDone();
				break;
			case 3:
				listener.onText(new String(response, "UTF-8"));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// An op 32 error gets onTrafficFailed in addition to the onError report.
			switch (msg.what) {
			case 32:
				listener.onTrafficFailed();
				break;
			default:
				break;
			}
			reportError(msg.what,e);
		}

	}

	private void postMessage(int msg, Object obj) {
		Message message = new Message();
		message.what = msg;
		if (obj != null) {
			message.obj = obj;
		}
		handler.sendMessage(message);
	}

	/**
	 * get city info from server by city name
	 * 
	 * @param name
	 *            city name to search
	 */
	public void requestCityInfo(String name) {
		Logger.error(TAG + "api is http://api.example:8083/servletDemo/CityInfoServlet");
		CityResponse.Builder builder = CityResponse.newBuilder();
		try {
			builder.setCityName(URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			reportError(31, e);
		}
		// Uses op 31, so a reply reported under that code is parsed into params rather than
		// cityInfo.
		sendRequest(31, "http://api.example:8083/servletDemo/CityInfoServlet",
				builder.build().toByteArray());
	}

	/**
	 * get traffic violation data from server
	 * 
	 * @param city_name
	 *            city name
	 * @param infos
	 *            car details
	 */
	public void requestTraffic(String city_name, IndexDetail infos) {
		Logger.error(TAG + "api is http://api.example:8083/servletDemo/TrafficServlet");
		RadarData.Builder builder = RadarData.newBuilder();
		builder.setCityName(city_name);
		builder.setPlateNumber(infos.getPlateNumber());
		// "hphm" always carries the plate number and "car_type" is fixed at "02" at the end;
		// between them only the four keys tested below are taken from params, in HashMap order.
		builder.addParamKey("hphm");
		builder.addParamValue(infos.getPlateNumber());
		// For classno, engineno and registno the value sent is the car's own field, and the key is
		// left out when that field is empty; only city_id takes its value from params. For
		// example, params holding classno and city_id "7" with a car class number "123" yield
		// hphm, classno "123", city_id "7", car_type.
		for (Entry<String, String> pair : params.entrySet()) {
			String key = pair.getKey();
			if (key.equals("classno")) {
				if (!infos.getClassNo().isEmpty()) {
					builder.setClassNo(infos.getClassNo());
					builder.addParamKey(key);
					builder.addParamValue(infos.getClassNo());
				}
			} else if (key.equals("engineno")) {
				if (!infos.getEngineNo().isEmpty()) {
					builder.setEngineNo(infos.getEngineNo());
					builder.addParamKey(key);
					builder.addParamValue(infos.getEngineNo());
				}
			} else if (key.equals("registno")) {
				if (!infos.getRegistNo().isEmpty()) {
					builder.setRegistNo(infos.getRegistNo());
					builder.addParamKey(key);
					builder.addParamValue(infos.getRegistNo());
				}
			} else if (key.equals("city_id")) {
				builder.setCityId(pair.getValue());
				builder.addParamKey(key);
				builder.addParamValue(pair.getValue());
			}

			Logger.error(TAG + "Key = " + key);
		}

		builder.setCarType("02");
		builder.addParamKey("car_type");
		builder.addParamValue("02");

		sendRequest(32, "http://api.example:8083/servletDemo/TrafficServlet",
				builder.build().toByteArray());
	}

}
