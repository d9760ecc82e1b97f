/*
 * Sign-in stand-in (Login with Amazon is a sign-in service, not rebuilt): the signed-in user's
 * profile, fetched only while signed in with the profile scope.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.HashSet;

public class User {
    private final String userId;

    private User(String userId) {
        this.userId = userId;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        SharedPreferences preferences = AuthorizationManager.signIn(context);
        String userId = preferences.getString("userId", null);
        if (userId == null || !preferences.getStringSet("scopes", new HashSet<String>()).contains("profile")) {
            listener.onError(new AuthError("No user signed in with the profile scope", AuthError.ERROR_TYPE.ERROR_NOT_SIGNED_IN));
        } else {
            listener.onSuccess(new User(userId));
        }
    }

    public String getUserId() {
        return userId;
    }
}
