/*
 * Loads a URL as text and delivers the result to a TextCallback.
 */
package com.fennotix.net;

public interface UrlLoader {
    void load(String url, TextCallback callback);
}
