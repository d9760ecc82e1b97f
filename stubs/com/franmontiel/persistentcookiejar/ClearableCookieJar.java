/*
 * Replacement for the PersistentCookieJar library, which is not served: the cookie jar type that
 * MessageStation holds.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
