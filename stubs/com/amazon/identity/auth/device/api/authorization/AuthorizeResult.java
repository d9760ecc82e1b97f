/*
 * Sign-in stand-in (Login with Amazon is a sign-in service, not rebuilt): the access token that
 * a sign-in grants, null where none was granted.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
