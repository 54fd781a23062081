/*
 * Runs a single HTTP request off the calling thread and reports the outcome through LoadCallback
 * under the caller's id. HttpUtils builds and executes the request from url and params. Only a
 * successful response returns early with its body. Both a non-success response and an IOException
 * end in onFailure.
 */
package com.fennotix.net;

import com.fennotix.common.Logger;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.ThreadPoolUtils;

import java.io.IOException;

import okhttp3.Response;

public class ResourceLoader {
    private static final String TAG = ResourceLoader.class.getSimpleName();

    public static void load(final boolean showStart, final int id,
                            final String url, final Object params,
                            final LoadCallback callback) {
        // The work and every callback run on the pool thread, not on the caller's.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (showStart) {
                        callback.onStart(id);
                    }
                    Response response = HttpUtils.execute(HttpUtils.buildRequest(url, params));
                    // On a non-success response the response is closed and control falls through
                    // to onFailure, the same as for an IOException.
                    if (response.isSuccessful()) {
                        // bytes() reads the whole body into memory before handing it over.
                        callback.onSuccess(id, response.body().bytes());
                        return;
                    } else {
                        Logger.error(TAG + "response is fail");
                        response.close();
                    }
                } catch (IOException e) {
                    Logger.logException(e);
                }
                callback.onFailure(id);
            }
        });

    }
}
