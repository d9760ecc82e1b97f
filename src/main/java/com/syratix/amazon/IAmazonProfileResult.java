/*
 * Callback that receives either the fetched Amazon user profile or a failure signal.
 */
package com.syratix.amazon;

import com.amazon.identity.auth.device.api.authorization.User;

public interface IAmazonProfileResult {
    void onProfileFailed();
    void onProfileSuccess(User userData);
}
