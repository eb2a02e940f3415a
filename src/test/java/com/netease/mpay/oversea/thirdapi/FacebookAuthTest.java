/*
 * Tests FacebookAuth under Robolectric against the Facebook SDK's current-token store and its
 * login screen intent. A Recorder collects every callback as a string, so each test compares one
 * ordered log. The tests cover login from the screen or a cached token, refresh, logout, building
 * params, checkAuth codes, and syncAuth, whose screen results arrive through
 * LoginLauncher.onActivityResult. Every test starts with no current token.
 */
package com.netease.mpay.oversea.thirdapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.netease.mpay.oversea.common.LoginType;
import com.netease.mpay.oversea.ui.LoginLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FacebookAuthTest {
    /**
     * The permission set's printed form, which lists email first, unlike the order in which
     * permissions are requested.
     */
    private static final String GRANTED = "[email, public_profile]";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder rec = new Recorder();
    private final FacebookAuth auth = new FacebookAuth();

    @Before
    public void setUp() {
        // Clears the SDK-wide token so no test sees one left by another.
        AccessToken.setCurrentAccessToken(null);
        auth.callback = rec;
        auth.loginType = LoginType.LOGIN;
    }

    private static void setToken(String userId, long expiresIn, String... permissions) {
        // A negative expiresIn gives a token that has already expired.
        AccessToken.setCurrentAccessToken(new AccessToken("tok1", userId, Arrays.asList(permissions), new Date(System.currentTimeMillis() + expiresIn)));
    }

    private static void setValidToken() {
        setToken("1001", 60000, "public_profile", "email");
    }

    /** The Facebook screen's answer for a login of userId granting the given permissions. */
    private static Intent granted(String userId, String... permissions) {
        return new Intent().putExtra(LoginManager.EXTRA_TOKEN, "tok1").putExtra(LoginManager.EXTRA_USER_ID, userId)
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions)));
    }

    /** Takes the started Facebook login screen, checks what it asks, and gives its request code. */
    private int loginScreen() {
        // Taking the started intent removes it, so a later null check proves no new screen was
        // opened.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, started.intent.getAction());
        // The screen must ask for exactly the list in LoginPermissions.
        assertEquals(LoginPermissions.getPermissions(), started.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        return started.requestCode;
    }

    @Test
    public void loginAnswersFromTheScreenAndFromTheCachedToken() {
        auth.login(activity, false);
        auth.onActivityResult(loginScreen(), Activity.RESULT_OK, granted("1001", "public_profile", "email"));
        // A refresh login with a valid cached token answers at once, without opening the screen.
        auth.login(activity, true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("success 1001 tok1 " + GRANTED, "success 1001 tok1 " + GRANTED), rec.log);
    }

    @Test
    public void loginReportsCancelErrorAndExpiredToken() {
        auth.login(activity, false);
        auth.onActivityResult(loginScreen(), Activity.RESULT_CANCELED, null);
        auth.login(activity, false);
        // An error extra becomes code -2 with its text as the message.
        auth.onActivityResult(loginScreen(), Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        setToken("1001", -1000, "public_profile", "email");
        // An expired cached token is reported as -3 with "token is null".
        auth.login(activity, true);
        assertEquals(Arrays.asList("cancel", "error -2 denied", "error -3 token is null"), rec.log);
    }

    @Test
    public void refreshLogoutAndParams() {
        setValidToken();
        auth.refreshToken(activity);
        auth.logout(activity);
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout there is no token, so refresh fails with -3.
        auth.refreshToken(activity);
        assertEquals(Arrays.asList("success 1001 tok1 " + GRANTED, "error -3 token is null"), rec.log);
        assertEquals("[account=fb_1001, access_token=tok1]", auth.buildParams("fb_1001", "tok1").toString());
        // A null access token gives no params at all.
        assertEquals(Collections.emptyList(), auth.buildParams("fb_1001", null));
    }

    @Test
    public void checkAuthNeedsTheUserAndEveryPermission() {
        setValidToken();
        // A matching user with every permission gives 300 and true.
        auth.checkAuth(activity, "fb_1001", rec);
        setToken("2002", 60000, "public_profile", "email");
        // A token of another user gives 301 and false, and the token is cleared.
        auth.checkAuth(activity, "fb_1001", rec);
        assertNull(AccessToken.getCurrentAccessToken());
        // A token lacking email fails the same way, so every permission in LoginPermissions is
        // required.
        setToken("1001", 60000, "public_profile");
        auth.checkAuth(activity, "fb_1001", rec);
        assertNull(AccessToken.getCurrentAccessToken());
        // With no token left, checkAuth still reports 301.
        auth.checkAuth(activity, "fb_1001", rec);
        assertEquals(Arrays.asList("valid 300 true", "valid 301 false", "valid 301 false", "valid 301 false"), rec.log);
    }

    @Test
    public void syncAuthUsesTheTokenOrRunsTheHostLogin() {
        setValidToken();
        // A token of the right user with full permissions answers without opening a screen.
        auth.syncAuth(activity, "fb_1001", rec);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        setToken("2002", 60000, "public_profile", "email");
        auth.syncAuth(activity, "fb_1001", rec);
        // The wrong user's token makes syncAuth open the login screen. Its result goes through
        // LoginLauncher, and the new token is then current.
        LoginLauncher.onActivityResult(loginScreen(), Activity.RESULT_OK, granted("1001", "public_profile", "email"));
        assertEquals("tok1", AccessToken.getCurrentAccessToken().getToken());
        // A later login's result, which the host hands to both, answers that login alone.
        auth.login(activity, false);
        int requestCode = loginScreen();
        auth.onActivityResult(requestCode, Activity.RESULT_OK, granted("1001", "public_profile", "email"));
        LoginLauncher.onActivityResult(requestCode, Activity.RESULT_OK, granted("1001", "public_profile", "email"));
        // Three entries in all: the two syncAuths and the later login. Handing that login's result
        // to LoginLauncher as well adds nothing.
        assertEquals(Collections.nCopies(3, "success 1001 tok1 " + GRANTED), rec.log);
    }

    @Test
    public void syncAuthFailures() {
        // A null activity and a finishing activity both give 204 before any token is checked.
        auth.syncAuth(null, "fb_1001", rec);
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        auth.syncAuth(finishing, "fb_1001", rec);
        setValidToken();
        // An empty openId gives 205 and clears the token.
        auth.syncAuth(activity, "", rec);
        assertNull(AccessToken.getCurrentAccessToken());
        auth.syncAuth(activity, "fb_1001", rec);
        // A screen login of a different user gives 203, and no token is left current.
        LoginLauncher.onActivityResult(loginScreen(), Activity.RESULT_OK, granted("2002", "public_profile", "email"));
        assertNull(AccessToken.getCurrentAccessToken());
        auth.syncAuth(activity, "fb_1001", rec);
        // A login lacking email gives 204, and a cancelled screen gives 204 too.
        LoginLauncher.onActivityResult(loginScreen(), Activity.RESULT_OK, granted("1001", "public_profile"));
        assertNull(AccessToken.getCurrentAccessToken());
        auth.syncAuth(activity, "fb_1001", rec);
        LoginLauncher.onActivityResult(loginScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("failure 204", "failure 204", "failure 205", "failure 203", "failure 204", "failure 204"), rec.log);
    }
}
