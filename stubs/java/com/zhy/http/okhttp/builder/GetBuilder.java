// Stand-in for the okhttputils library (com.zhy.http.okhttp): takes the address of a GET request
// and makes the RequestCall that sends it.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

public class GetBuilder {
    private String address;

    public GetBuilder url(String address) {
        this.address = address;
        return this;
    }

    /** okhttp3 refuses an address that is not http(s). */
    public RequestCall build() {
        return new RequestCall(new Request.Builder().url(address).build());
    }
}
