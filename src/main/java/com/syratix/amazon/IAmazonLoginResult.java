/*
 * Callback for the three possible outcomes of one Login with Amazon authorization attempt.
 */
package com.syratix.amazon;

public interface IAmazonLoginResult {
	void onLoginFailed();
	void onLoginCancelled();
    void onLoginSuccess();
}
