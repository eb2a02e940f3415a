/*
 * Stand-in for Google Play services' sign-in API (a sign-in service). The sign-in Intent carries the
 * asked scopes and server client id; whoever plays the Google screen answers it with RESULT_OK and
 * EXTRA_ID (and EXTRA_SERVER_AUTH_CODE), or RESULT_CANCELED. The account signed in that way stays
 * signed in on this device until signOut, and silent sign-in answers with it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN)
                .putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<String>(options.scopes))
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED), null);
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        return new GoogleSignInResult(new Status(0), signedIn);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInResult result = signedIn != null ? new GoogleSignInResult(new Status(0), signedIn)
                : new GoogleSignInResult(new Status(SIGN_IN_REQUIRED), null);
        return new OptionalPendingResult<GoogleSignInResult>(result);
    }

    /**
     * Returns nothing and clears the stored account at once; the Play services call returns a
     * PendingResult<Status> that completes later.
     */
    public void signOut(GoogleApiClient client) {
        signedIn = null;
    }
}
