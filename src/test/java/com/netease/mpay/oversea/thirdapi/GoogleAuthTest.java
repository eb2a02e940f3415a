/*
 * Drives the GoogleAuth and GoogleGamesAuth sign-in plug-ins under Robolectric the way the host
 * would. Each plug-in gets its callback and loginType set directly. login starts a sign-in screen
 * that the test reads back and answers through onActivityResult. Every outcome becomes one line in
 * a shared Recorder log, and each test ends by comparing the whole log, so the order of calls
 * within a test matters.
 */
package com.netease.mpay.oversea.thirdapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.netease.mpay.oversea.common.LoginType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthTest {
    /**
     * This is what Recorder.onSuccess writes after a sign-in answered with account("code-1"): user
     * id null, token code-1 and an empty permission set, joined as "success null code-1 []".
     */
    private static final String SIGNED_IN = "success null code-1 []";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        // The plug-ins look for this package; once a test deletes it, their login and refreshToken
        // log "error 1 null" instead.
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        // Every test starts signed out, so refreshToken only succeeds after the test's own signIn.
        Auth.GoogleSignInApi.signOut(null);
    }

    /**
     * The fields are set directly, before any login or refreshToken call; loginType selects the
     * LOGIN, REFRESH or SWITCH_ACCOUNT behaviour that the tests below check.
     */
    private ThirdPartyAuthBase plugIn(ThirdPartyAuthBase auth, LoginType loginType) {
        auth.callback = rec;
        auth.loginType = loginType;
        return auth;
    }

    private List<ThirdPartyAuthBase> bothPlugIns() {
        return Arrays.asList(plugIn(new GoogleAuth(), LoginType.LOGIN), plugIn(new GoogleGamesAuth(), LoginType.LOGIN));
    }

    /** The Google screen's answer for the account g-1 with the given server auth code. */
    private static Intent account(String authCode) {
        return new Intent().putExtra(GoogleSignInApi.EXTRA_ID, "g-1").putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, authCode);
    }

    /** Takes the started Google sign-in screen and gives what it asks. */
    private Intent signInScreen() {
        // Each call consumes one started activity, so every login that shows a screen must be
        // matched by exactly one call here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(32, started.requestCode);
        assertEquals(activity.getString(com.netease.wxzc.R.string.mpay_google_server_client_id),
                started.intent.getStringExtra(GoogleSignInApi.EXTRA_SERVER_CLIENT_ID));
        return started.intent;
    }

    /**
     * One complete sign-in: it adds one SIGNED_IN to the log and leaves the account signed in for
     * later refreshToken calls.
     */
    private void signIn(ThirdPartyAuthBase auth) {
        auth.login(activity, false);
        signInScreen();
        auth.onActivityResult(32, Activity.RESULT_OK, account("code-1"));
        auth.disconnect();
    }

    @Test
    public void loginAnswersTheSignInScreen() {
        List<ThirdPartyAuthBase> plugIns = bothPlugIns();
        for (ThirdPartyAuthBase auth : plugIns) {
            auth.login(activity, false);
            List<String> scopes = signInScreen().getStringArrayListExtra(GoogleSignInApi.EXTRA_SCOPES);
            assertTrue(scopes.toString(), scopes.contains("email"));
            assertEquals(auth instanceof GoogleGamesAuth, scopes.contains("games") && scopes.contains("profile"));
            auth.onActivityResult(32, Activity.RESULT_OK, account("code-1"));
        }
        assertEquals(Arrays.asList(SIGNED_IN, SIGNED_IN), rec.log);
    }

    @Test
    public void loginFailures() {
        for (ThirdPartyAuthBase auth : bothPlugIns()) {
            auth.login(activity, false);
            signInScreen();
            auth.onActivityResult(32, Activity.RESULT_OK, account(""));
            auth.disconnect();
            auth.login(activity, false);
            signInScreen();
            auth.onActivityResult(32, Activity.RESULT_CANCELED, null);
            // Request codes 33 and 34 are answered too; even with RESULT_OK and no data, each logs
            // "error -4 Google Service Need Update or enable".
            auth.onActivityResult(33, Activity.RESULT_OK, null);
            auth.onActivityResult(34, Activity.RESULT_OK, null);
            // Disconnected after the cancel, as the host does, the plug-in signs in again.
            auth.disconnect();
            auth.login(activity, false);
            signInScreen();
        }
        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
        for (ThirdPartyAuthBase auth : bothPlugIns()) {
            auth.login(activity, false);
        }
        // For each plug-in, the empty code, the cancel and the two other request codes give four
        // lines, and the final login, whose screen is never answered, gives none. Both plug-ins
        // repeat these four lines, then the two logins without Play services each add "error 1
        // null".
        List<String> each = Arrays.asList("error -3 Token is null", "cancel", "error -4 Google Service Need Update or enable",
                "error -4 Google Service Need Update or enable");
        List<String> expected = new ArrayList<String>(each);
        expected.addAll(each);
        expected.addAll(Arrays.asList("error 1 null", "error 1 null"));
        assertEquals(expected, rec.log);
    }

    @Test
    public void refreshIsSilentUntilLogout() {
        signIn(plugIn(new GoogleAuth(), LoginType.LOGIN));
        // A REFRESH plug-in answers from an account that another plug-in signed in, without the
        // test handling any screen. After logout the same call logs "error 4 null", so each round
        // signs in again for the next plug-in.
        for (ThirdPartyAuthBase auth : Arrays.asList(plugIn(new GoogleAuth(), LoginType.REFRESH), plugIn(new GoogleGamesAuth(), LoginType.REFRESH))) {
            auth.refreshToken(activity);
            auth.logout(activity);
            auth.refreshToken(activity);
            signIn(plugIn(new GoogleAuth(), LoginType.LOGIN));
        }
        shadowOf(activity.getPackageManager()).deletePackage("com.google.android.gms");
        plugIn(new GoogleAuth(), LoginType.REFRESH).refreshToken(activity);
        assertEquals(Arrays.asList(SIGNED_IN, SIGNED_IN, "error 4 null", SIGNED_IN, SIGNED_IN, "error 4 null", SIGNED_IN, "error 1 null"), rec.log);
    }

    @Test
    public void switchAccountSignsOutOnce() {
        for (ThirdPartyAuthBase auth : Arrays.asList(plugIn(new GoogleAuth(), LoginType.SWITCH_ACCOUNT), plugIn(new GoogleGamesAuth(), LoginType.SWITCH_ACCOUNT))) {
            signIn(plugIn(new GoogleAuth(), LoginType.LOGIN));
            // A SWITCH_ACCOUNT login signs the current account out as its screen starts, so the
            // refresh below logs "error 4 null". The second login of the same instance doesn't
            // sign out again, so the final refresh succeeds.
            auth.login(activity, false);
            signInScreen();
            plugIn(new GoogleAuth(), LoginType.REFRESH).refreshToken(activity);
            auth.onActivityResult(32, Activity.RESULT_OK, account("code-1"));
            auth.disconnect();
            auth.login(activity, false);
            signInScreen();
            plugIn(new GoogleAuth(), LoginType.REFRESH).refreshToken(activity);
        }
        // For each plug-in: the signIn, the refresh after the switch starts, the answered switch
        // screen, and the refresh after the second login.
        List<String> each = Arrays.asList(SIGNED_IN, "error 4 null", SIGNED_IN, SIGNED_IN);
        List<String> expected = new ArrayList<String>(each);
        expected.addAll(each);
        assertEquals(expected, rec.log);
    }

    @Test
    public void paramsAndErrorCodes() {
        GoogleAuth auth = new GoogleAuth();
        // An auth code alone yields one auth_code pair; an id without a code yields no parameters
        // at all.
        assertEquals("[auth_code=code-1]", auth.buildParams(null, "code-1").toString());
        assertEquals(Collections.emptyList(), auth.buildParams("g-1", null));
        assertEquals(10006, GoogleAuth.toErrorCode(null));
        // Each pair is a status code and the value toErrorCode must return for it; 7 gives the
        // same value as a null status.
        int[][] codes = {{1, 10007}, {9, 10007}, {3, 10009}, {19, 10009}, {2, 10008}, {18, 10008}, {7, 10006}};
        for (int[] code : codes) {
            assertEquals(code[1], GoogleAuth.toErrorCode(new AuthStatus(code[0])));
        }
    }
}
