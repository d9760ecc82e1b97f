/*
 * Wraps Login with Amazon calls for one Activity and reports each outcome through a registered
 * callback interface. login registers an authorize listener on a RequestContext and then requests
 * the profile and postal code scopes, reporting to the login listener. retrieveToken asks for a
 * token for those same scopes and reports to the token listener. retrieveProfileData fetches the
 * User and reports to the profile listener, while logout only logs its result. Listeners must be
 * registered before the matching call, because only login checks that they are set and the other
 * callbacks call their listener directly.
 */
package com.syratix.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

public class LWAWrapper {

    /**
     * Class.toString prefixes the name with "class ", so the tag reads "class
     * com.syratix.amazon.LWAWrapper".
     */
    private static final String TAG = LWAWrapper.class.toString();

    private IAmazonLoginResult amazonLoginListener;
    private IAmazonTokenResult amazonTokenListener;
    private IAmazonProfileResult amazonProfileListener;

    private Activity activity;

    public LWAWrapper(Activity context) {
        activity = context;
    }

	/**
	 * Only the login and token listeners are checked, so login runs even when no profile listener
	 * is registered.
	 */
	private boolean setupComplete() {
        return (activity != null) && (amazonLoginListener != null)
                && (amazonTokenListener != null);
    }

    public void login() {
        if (setupComplete()) {
            // The listener must be registered on this context before authorize is called with a
            // request built from the same context.
            final RequestContext requestContext = RequestContext
                    .create(activity);
            requestContext.registerListener(new AuthorizeListener() {
                @Override
                public void onSuccess(AuthorizeResult authorizeResult) {
                    Log.d(TAG, "Login with amazon succeeded");
                    amazonLoginListener.onLoginSuccess();
                }

                @Override
                public void onError(AuthError authError) {
                    LogAuthError("Authorization Failed.", authError);
                    amazonLoginListener.onLoginFailed();
                }

                @Override
                public void onCancel(AuthCancellation authCancellation) {
                    Log.e(TAG, "Authorization process cancelled");
					amazonLoginListener.onLoginCancelled();
                }
            });
            // Requests the same two scopes that retrieveToken passes to getToken, so the two lists
            // should change together.
            AuthorizationManager.authorize(new AuthorizeRequest.Builder(
                    requestContext)
                    .addScopes(ProfileScope.profile(), ProfileScope.postalCode())
                    .build());
		} else {
            // With setup incomplete, login only logs, and no listener is called.
            Log.e(TAG, "Unable to initialize LWAWrapper");
		}
	}

	public void logout() {
        // The sign-out outcome is only logged, and no registered listener is notified.
        AuthorizationManager.signOut(activity, new Listener<Void, AuthError>() {

            @Override
			public void onSuccess(Void response) {
                Log.e(TAG, "Logout succeeded");
			}

            @Override
			public void onError(AuthError ae) {
                LogAuthError("Error Signing out of amazon", ae);
			}
        });
	}

    public void retrieveToken() {
        final Scope[] scopes = { ProfileScope.profile(),
                ProfileScope.postalCode() };
        AuthorizationManager.getToken(activity, scopes,
                new Listener<AuthorizeResult, AuthError>() {
                    @Override
                    public void onSuccess(AuthorizeResult authorizeResult) {
                        // A result without an access token counts as a failure, so onTokenSuccess
                        // only ever receives a non-null string.
                        if (authorizeResult.getAccessToken() != null) {
                            Log.d(TAG,
                                    "Login success: Access Token received");
                            amazonTokenListener.onTokenSuccess(authorizeResult
                                    .getAccessToken());
                        } else {
                            Log.e(TAG,
                                    "Login failed, user access token is null");
                            amazonTokenListener.onTokenFailed();
                        }
                    }

                    @Override
                    public void onError(AuthError authError) {
                        LogAuthError("Error logging in ", authError);
                        amazonTokenListener.onTokenFailed();
                    }
                });
    }

    public void retrieveProfileData() {
        // No null check guards the profile listener here, so RegisterProfileListener must have
        // been called before this.
        User.fetch(activity, new Listener<User, AuthError>() {
            /* fetch completed successfully. */
            public void onSuccess(User user) {
                amazonProfileListener.onProfileSuccess(user);
            }

            /* There was an error during the attempt to get the user profile. */
            public void onError(AuthError ae) {
                LogAuthError("Error retrieving user profile data.", ae);
                amazonProfileListener.onProfileFailed();
            }
        });
    }

	/**
	 * Each Register method replaces any earlier listener, and passing null to the login or token
	 * variant makes setupComplete false.
	 */
	public void RegisterLoginListener(IAmazonLoginResult listener) {
        amazonLoginListener = listener;
	}

    public void RegisterTokenListener(IAmazonTokenResult listener) {
        amazonTokenListener = listener;
	}

    public void RegisterProfileListener(IAmazonProfileResult listener) {
        amazonProfileListener = listener;
	}

	/**
	 * The message is joined to the details without a separator, so "Authorization Failed." becomes
	 * "Authorization Failed.Error Type = [ TYPE] Message = ...". authError must be non-null
	 * because getType is called on it.
	 */
	private void LogAuthError(String message, AuthError authError) {
        Log.e(TAG, message + "Error Type = [ " + authError.getType().toString()
                + "] Message = " + authError.toString());
	}
}
