// Stand-in for the okhttputils library (com.zhy.http.okhttp): collects the URL of a GET request
// and builds the RequestCall that runs it.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

public class GetBuilder {
    private String url;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** Throws IllegalArgumentException when the URL is missing or not http(s). */
    public RequestCall build() {
        if (url == null) {
            throw new IllegalArgumentException("url can not be null");
        }
        return new RequestCall(new Request.Builder().url(url).get().build());
    }
}
