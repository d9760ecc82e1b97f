/*
 * Sign-in stand-in (Login with Amazon is a sign-in service, not rebuilt): the user left the
 * sign-in screen without answering.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
