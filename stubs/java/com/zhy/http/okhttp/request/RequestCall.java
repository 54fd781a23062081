// Stand-in for the okhttputils library (com.zhy.http.okhttp): sends one okhttp3 request without
// blocking (Call.enqueue). The callback turns the answer into its result on okhttp's thread; then
// onResponse, or onError for a failure or a status outside 2xx, runs on the main looper.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    /** The request number the callbacks are given; every request here is number 0. */
    private static final int REQUEST_NUMBER = 0;

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public void execute(final Callback<?> callback) {
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        succeeded(callback, callback.parseNetworkResponse(response, REQUEST_NUMBER));
                    } else {
                        failed(callback, call, new IOException("HTTP status " + response.code()));
                    }
                } catch (Exception e) {
                    failed(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void failed(final Callback<?> callback, final Call call, final Exception e) {
        OkHttpUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, REQUEST_NUMBER);
            }
        });
    }

    private static <T> void succeeded(final Callback<T> callback, final Object result) {
        OkHttpUtils.getInstance().runOnMain(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                callback.onResponse((T) result, REQUEST_NUMBER);
            }
        });
    }
}
