/*
 * Sign-in stand-in (Login with Amazon is a sign-in service, not rebuilt): a permission that a
 * sign-in asks for.
 */
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}
