// Stand-in for the okhttputils library (com.zhy.http.okhttp): runs one okhttp3 request
// asynchronously (Call.enqueue). The callback parses the response on okhttp's thread; its
// onResponse / onError then run on the main looper.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    /** Id handed to every callback; this stand-in offers no way to set another. */
    private static final int DEFAULT_ID = 0;

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public void execute(final Callback<?> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        final Call call = utils.getOkHttpClient().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(utils, callback, c, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(utils, callback, c,
                                new IOException("request failed, response code is: " + response.code()));
                        return;
                    }
                    deliverResult(utils, callback, callback.parseNetworkResponse(response, DEFAULT_ID));
                } catch (Exception e) {
                    deliverError(utils, callback, c, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void deliverError(OkHttpUtils utils, final Callback<?> callback, final Call call,
            final Exception e) {
        if (callback == null) {
            return;
        }
        utils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, DEFAULT_ID);
            }
        });
    }

    private static <T> void deliverResult(OkHttpUtils utils, final Callback<T> callback,
            final Object result) {
        if (callback == null) {
            return;
        }
        utils.runOnMain(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                callback.onResponse((T) result, DEFAULT_ID);
            }
        });
    }
}
