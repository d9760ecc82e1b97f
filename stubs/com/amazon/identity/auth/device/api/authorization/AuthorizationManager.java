/*
 * Sign-in stand-in (Login with Amazon is a sign-in service, not rebuilt). authorize signs the
 * user in at once with the scopes asked for, unless the user cancels (userCancels); the sign-in
 * is kept in the app's SharedPreferences. getToken gives the token while signed in with the
 * scopes asked for, else a null token; signOut signs out.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationManager {
    /**
     * The user's answer at the sign-in screen: true leaves it without signing in.
     */
    public static volatile boolean userCancels;

    private AuthorizationManager() {
    }

    static SharedPreferences signIn(Context context) {
        return context.getSharedPreferences("amazon.signin", Context.MODE_PRIVATE);
    }

    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.requestContext.getListener();
        if (userCancels) {
            listener.onCancel(new AuthCancellation());
            return;
        }
        SharedPreferences preferences = signIn(request.requestContext.getContext());
        Set<String> scopes = new HashSet<String>(preferences.getStringSet("scopes", new HashSet<String>()));
        for (Scope scope : request.scopes) {
            scopes.add(scope.getName());
        }
        String token = UUID.randomUUID().toString();
        preferences.edit()
                .putString("userId", preferences.getString("userId", UUID.randomUUID().toString()))
                .putString("token", token)
                .putStringSet("scopes", scopes)
                .commit();
        listener.onSuccess(new AuthorizeResult(token));
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        SharedPreferences preferences = signIn(context);
        Set<String> granted = preferences.getStringSet("scopes", new HashSet<String>());
        String token = preferences.getString("token", null);
        for (Scope scope : scopes) {
            if (!granted.contains(scope.getName())) {
                token = null;
            }
        }
        listener.onSuccess(new AuthorizeResult(token));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        signIn(context).edit().clear().commit();
        listener.onSuccess(null);
    }
}
