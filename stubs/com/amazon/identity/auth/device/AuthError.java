/*
 * Sign-in stand-in (Login with Amazon is a sign-in service, not rebuilt): why a sign-in call
 * failed.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public enum ERROR_TYPE {
        ERROR_NOT_SIGNED_IN
    }

    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    public ERROR_TYPE getType() {
        return type;
    }
}
