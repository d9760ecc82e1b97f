/*
 * Callback that receives either a non-null Amazon access token string or a failure signal.
 */
package com.syratix.amazon;

public interface IAmazonTokenResult {
    void onTokenFailed();
    void onTokenSuccess(String accessToken);
}
