/*
 * Callbacks through which RequestHandler reports each kind of reply or failure, normally on the
 * thread of that handler's Handler.
 */
package com.fennotix.request;

import com.fennotix.model.FetchResult;
import com.fennotix.protocol.message.CityInfo;
import com.fennotix.protocol.message.RadarData;

import java.util.HashMap;

public interface ResultListener {
	
	void onError(FetchResult result);
	void onIdle();
	
	void onCityInfo(CityInfo info);
	void onCityParams(HashMap<String, String> params);
	void onTrafficFailed();
	void onTrafficInfo(RadarData info);
	void onText(String result);
	
	void onUploadDone();

}
