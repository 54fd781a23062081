/*
 * Builds POST requests whose media type follows the body's Java type, and runs them synchronously
 * on one shared OkHttpClient.
 */
package com.fennotix.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {

    // --- media types for request
    public static final MediaType TEXT_HTML =  MediaType.parse("text/html; charset=utf-8");
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream; charset=utf-8");

    /**
     * A single client shares its connection pool and dispatcher across all requests.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static Request buildRequest(String url, Object body) {
        RequestBody requestBody = null;
        // A String is sent as JSON and a byte[] as an octet stream; any other object leaves the
        // body null.
        if (body instanceof String) {
            requestBody = RequestBody.create(JSON_MEDIA_TYPE, (String) body);
        } else if (body instanceof byte[]) {
            requestBody = RequestBody.create(OCTET_STREAM_MEDIA_TYPE, (byte[]) body);
        }

        Request.Builder reqBuilder = new Request.Builder().url(url)
                .post(requestBody);
        return  reqBuilder.build();
    }

    public static Response execute(Request req) throws IOException {
        // Blocks the calling thread until the response arrives; the caller must close the
        // Response.
        return httpClient.newCall(req).execute();
    }
}
