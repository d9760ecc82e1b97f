/*
 * Sign-in stand-in (Login with Amazon is a sign-in service, not rebuilt): told the outcome of a
 * call.
 */
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
