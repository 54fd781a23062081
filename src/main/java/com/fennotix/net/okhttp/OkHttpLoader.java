/*
 * Sends a plain GET through OkHttpUtils and turns either outcome into exactly one onResult call.
 * Success delivers the body string and error delivers null. The request and response are logged
 * along the way.
 */
package com.fennotix.net.okhttp;

import com.fennotix.common.Logger;
import com.fennotix.net.TextCallback;
import com.fennotix.net.UrlLoader;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class OkHttpLoader implements UrlLoader {

    @Override
    public void load(String url, final TextCallback callback) {
        Logger.error("OkHttpUtilsImplurl: " + url);
        // On failure the TextCallback gets null, so callers end their wait as for an empty answer.
        OkHttpUtils.get().url(url).build().execute(new StringCallback() {
            // This is a helper rather than a StringCallback override, so it is reached only
            // through onResponse.
            public void handleResponse(String response, int id) {
                Logger.error("OkHttpUtilsImpl-response: " + response);
                Logger.error("OkHttpUtilsImpl-id: " + id);
                callback.onResult(response);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                Logger.error("OkHttpUtilsImpl-id: " + id);
                e.printStackTrace();
                callback.onResult(null);
            }

            @Override
            public void onResponse(String o, int i) {
                handleResponse(o, i);
            }
        });
    }
}
