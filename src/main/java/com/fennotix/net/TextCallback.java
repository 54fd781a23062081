/*
 * Gets the body text, or null from OkHttpLoader when the request fails.
 */
package com.fennotix.net;

public interface TextCallback {
    void onResult(String result);
}
