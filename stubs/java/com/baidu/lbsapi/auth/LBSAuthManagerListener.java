// Stand-in for the Baidu LBS auth SDK (com.baidu.lbsapi.auth): the callback that receives the
// result of the API-key check (status 0 = passed).
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {
    void onAuthResult(int status, String message);
}
