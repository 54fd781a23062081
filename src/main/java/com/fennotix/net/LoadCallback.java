/*
 * ResourceLoader calls onStart if asked, then onSuccess with body bytes or onFailure, tagged with
 * the caller's id.
 */
package com.fennotix.net;

public interface LoadCallback {
    void onStart(int id);

    void onSuccess(int id, Object data);

    void onFailure(int id);
}
