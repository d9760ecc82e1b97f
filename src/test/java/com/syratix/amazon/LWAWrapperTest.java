/*
 * Checks LWAWrapper under Robolectric, where AuthorizationManager signs in at once unless
 * userCancels is set and keeps the sign-in in SharedPreferences. Each listener appends a label to
 * told, so one list comparison checks which callbacks ran and in what order. The token and user
 * fields keep what the success callbacks were handed.
 */
package com.syratix.amazon;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LWAWrapperTest {
    /** What the game's listeners were told, in order. */
    private final List<String> told = new ArrayList<String>();
    private String token;
    private User user;
    private LWAWrapper wrapper;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper = new LWAWrapper(activity);
    }

    @After
    public void tearDown() {
        // userCancels is static, so its value outlives a test. Clearing it here keeps a cancelling
        // test from making later tests cancel too.
        AuthorizationManager.userCancels = false;
    }

    private void registerListeners() {
        wrapper.RegisterLoginListener(new IAmazonLoginResult() {
            public void onLoginFailed() { told.add("login failed"); }
            public void onLoginCancelled() { told.add("login cancelled"); }
            public void onLoginSuccess() { told.add("login success"); }
        });
        wrapper.RegisterTokenListener(new IAmazonTokenResult() {
            public void onTokenFailed() { told.add("token failed"); }
            public void onTokenSuccess(String accessToken) { token = accessToken; told.add("token success"); }
        });
        wrapper.RegisterProfileListener(new IAmazonProfileResult() {
            public void onProfileFailed() { told.add("profile failed"); }
            public void onProfileSuccess(User userData) { user = userData; told.add("profile success"); }
        });
    }

    @Test
    public void loginThenTokenAndProfileThenLogout() {
        registerListeners();
        wrapper.login();
        // The token covers the scopes that login asked for.
        wrapper.retrieveToken();
        wrapper.retrieveProfileData();
        assertEquals(List.of("login success", "token success", "profile success"), told);
        assertNotNull(token);
        assertNotNull(user.getUserId());

        wrapper.logout();
        wrapper.retrieveToken();
        wrapper.retrieveProfileData();
        // logout has no listener of its own and adds nothing to told, so the two entries after the
        // first three come from the calls made after it. With the sign-in cleared, the token comes
        // back null and the profile fetch errors.
        assertEquals(List.of("token failed", "profile failed"), told.subList(3, 5));
    }

    @Test
    public void loginWithoutListenersOnlyLogs() {
        wrapper.login();
        registerListeners();
        wrapper.retrieveToken();
        // login ran before any listener existed, so it added no entry. The test expects that login
        // to leave no token, so the token failure is the only entry.
        assertEquals(List.of("token failed"), told);
    }

    @Test
    public void cancelledLoginIsReported() {
        registerListeners();
        AuthorizationManager.userCancels = true;
        // With userCancels set, authorize calls onCancel and stores nothing, so the token request
        // that follows fails too.
        wrapper.login();
        wrapper.retrieveToken();
        assertEquals(List.of("login cancelled", "token failed"), told);
    }
}
