// Stand-in for the okhttputils library (com.zhy.http.okhttp): base of the request callbacks.
// parseNetworkResponse turns the okhttp3 response into T on okhttp's thread; the other methods
// run on the main looper.
package com.zhy.http.okhttp.callback;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);

    /** Download progress: progress in 0..1 of total bytes (total is -1 when not known). */
    public void inProgress(float progress, long total, int id) {
    }

    /** Posts inProgress to the main looper; for subclasses that read the body. */
    protected final void postProgress(final float progress, final long total, final int id) {
        OkHttpUtils.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                inProgress(progress, total, id);
            }
        });
    }
}
