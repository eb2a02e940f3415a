/*
 * Performs Google Sign-In through a GoogleApiClient with the Auth API and yields a server auth
 * code rather than an access token. login and refreshToken both build the client if needed and
 * connect it. onConnected then branches on the inherited loginType: REFRESH tries a silent
 * sign-in, and any other type opens the sign-in screen with request code 32, whose result returns
 * through onActivityResult. Both paths end in handleSignInResult, which reports the auth code, a
 * cancel or an error code to the inherited callback. reset signs out and sets the client to null,
 * so the next call builds a fresh one.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.netease.mpay.oversea.common.LoginType;
import com.netease.mpay.oversea.common.PlayServicesUtils;
import com.netease.mpay.oversea.model.platform.PlatformType;
import com.netease.mpay.oversea.network.params.AuthParam;
import com.netease.mpay.oversea.network.params.KeyValueParam;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class GoogleAuth extends ThirdPartyAuthBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set by setActivity and read later by the connection callbacks, which receive no activity of
     * their own.
     */
    private Activity activity;
    /**
     * Built by buildClient only while null; reset sets it back to null. refreshToken dereferences
     * it right after setActivity, which guarantees it exists.
     */
    private GoogleApiClient apiClient;
    private GoogleSignInResult signInResult;
    /**
     * Set from the sign-in screen's result code. A non-OK code turns any later failed result into
     * onCancel instead of onError.
     */
    private boolean userCancelled = false;
    /**
     * Limits the forced sign-out in handleConnected to the first such connection on this instance.
     */
    private boolean needsReset = true;

    private boolean checkPlayServices(Activity activity) {
        return PlayServicesUtils.isAvailable(activity);
    }

    private void connectClient(Activity activity) {
        setActivity(activity);
        // SIGN_IN_MODE_OPTIONAL lets the connection go ahead without a signed-in account. Its
        // outcome arrives in onConnected or onConnectionFailed, which use the activity stored just
        // above.
        apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    private void buildClient(Activity activity) {
        if (apiClient == null) {
            // Asks for a server auth code for the configured server client id. Email is requested
            // only when LoginPermissions requires it, and this object receives the connection
            // callbacks.
            GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestServerAuthCode(PlayServicesUtils.getServerClientId(activity));
            if (LoginPermissions.isEmailRequired()) {
                optionsBuilder.requestEmail();
            }
            GoogleSignInOptions options = optionsBuilder.build();
            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(activity);
            clientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, options);
            clientBuilder.addConnectionCallbacks(this);
            clientBuilder.addOnConnectionFailedListener(this);
            apiClient = clientBuilder.build();
        }
    }
    @Override
    public PlatformType getPlatform() {
        return PlatformType.GOOGLE;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // 32 is the request code that startSignInIntent uses. 33 and 34 are both reported as error
        // -4.
        if (requestCode == 32) {
            // Locks on GoogleAuth.class, the same lock GoogleGamesAuth's handler takes, so the
            // flag and the stored result are set together before handling.
            synchronized (GoogleAuth.class) {
                userCancelled = responseCode != Activity.RESULT_OK;
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                signInResult = result;
                handleSignInResult(result);
            }
        }
        else if (requestCode == 34
                || requestCode == 33) {
            notifyError(-4, "Google Service Need Update or enable");
        }
    }

    private void notifyError(int errorCode, String msg) {
        callback.onError(errorCode, msg);
    }

    public void reset() {
        // Does nothing unless connected. When connected, it signs out if the sign-in API is
        // connected, disconnects, and drops the client so buildClient makes a new one.
        if (apiClient == null || !apiClient.isConnected()) {
            return;
        }

        if (apiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
            Auth.GoogleSignInApi.signOut(apiClient);
        }
        apiClient.disconnect();
        apiClient = null;
    }

    @Override
    public void disconnect() {
        if (apiClient == null || !apiClient.isConnected()) {
            return;
        }

        // Unlike reset, this keeps the client so the next connect can reuse it.
        apiClient.disconnect();
    }

    @Override
    public void login(Activity activity, boolean refresh) {
        if (!checkPlayServices(activity)) {
            // When Play services is unavailable, its raw availability status is reported as the
            // error code.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            callback.onError(code, null);
        } else {
            connectClient(activity);
        }
    }

    @Override
    public void refreshToken(Activity activity) {
        // Differs from login only in skipping the Play services check. onConnected chooses silent
        // sign-in only when loginType is REFRESH.
        setActivity(activity);
        apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    @Override
    public void logout(Activity activity) {
        try {
            // Builds a client first so reset has one to inspect; reset still skips a client that
            // is not connected. Exceptions are printed and then dropped.
            buildClient(activity);
            reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setActivity(Activity activity) {
        buildClient(activity);
        this.activity = activity;

    }

    private void handleConnected(Activity activity, ConnectionResult result) {
        if (result.isSuccess()) {
            // For switch-account and the two bind types, the connected client is signed out,
            // disconnected and replaced by a fresh unconnected one before the sign-in screen
            // opens.
            boolean forceReset = LoginType.SWITCH_ACCOUNT == loginType || LoginType.LOGIN_BIND == loginType || LoginType.BIND_USER == loginType;
            if (needsReset && forceReset) {
                reset();
                setActivity(activity);
                needsReset = false;
            }
            startSignInIntent(activity, 32);
        } else {
            handleConnectionError(activity, result);
        }
    }

    private void silentSignIn(final ConnectionResult result) {
        // A null or unsuccessful result reports its error code, or -1 for null. On success, a
        // silent sign-in result is handled at once if it is ready, otherwise through a callback
        // with a 5-second timeout.
        int code = result != null ? result.getErrorCode() : -1;
        if (result == null || !result.isSuccess()) {
            notifyError(code, null);
        } else {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
            if (opr.isDone()) {
                GoogleSignInResult signInResult = opr.get();
                handleSignInResult(signInResult);
            } else {
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        handleSignInResult(googleSignInResult);
                    }
                }, 5, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // When the client has no result for the sign-in API, a ConnectionResult with code 17 is
        // used instead, so the next step gets a non-success result rather than null.
        ConnectionResult connectionResult = apiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API);
        Logger.log("auth:" + apiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API));
        if (connectionResult == null) {
            connectionResult = new ConnectionResult(17);
        }
        if (LoginType.REFRESH == loginType) {
            silentSignIn(connectionResult);
        } else {
            handleConnected(activity, connectionResult);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension is reported with its cause value as the error code.
        notifyError(cause, null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // In refresh mode a failure is reported directly with no UI; otherwise
        // handleConnectionError may open the sign-in screen.
        if (LoginType.REFRESH == loginType) {
            notifyError(connectionResult != null ? connectionResult.getErrorCode() : -1, null);
        } else {
            handleConnectionError(activity, connectionResult);
        }
    }

    private void handleConnectionError(Activity activity, ConnectionResult connectionResult) {
        int code = connectionResult != null ? connectionResult.getErrorCode() : -1;
        Logger.log("error code:" + code);

        // A failure that has a resolution opens the sign-in intent with code 32 rather than the
        // resolution itself. Without a resolution, the error code (or -1 for null) is reported.
        if (connectionResult != null && connectionResult.hasResolution()) {
            startSignInIntent(activity, 32);
        } else {
            notifyError(code, null);
        }
    }

    @Override
    public ArrayList<AuthParam> buildParams(String openId, String accessToken) {
        ArrayList<AuthParam> params = new ArrayList<AuthParam>();
        // Only the auth code is sent, under auth_code; openId is ignored, and a null code gives an
        // empty list.
        if (accessToken != null){
            params.add(new KeyValueParam("auth_code", accessToken));
        }
        return params;
    }

    private void handleSignInResult(GoogleSignInResult signInResult) {
        // Success needs a successful result with an account and a non-empty server auth code,
        // which is reported with a null user id and an empty permission set. On failure, the
        // status code (or -1) is reported, unless userCancelled is set. A failed silent sign-in
        // reuses whatever value userCancelled last held.
        boolean success = signInResult != null && signInResult.isSuccess() &&
                signInResult.getSignInAccount() != null;
        if (success) {
            String accessToken = signInResult.getSignInAccount().getServerAuthCode();
            if (!TextUtils.isEmpty(accessToken)) {
                callback.onSuccess(null, accessToken, new HashSet<String>());
            } else {
                callback.onError(-3, "Token is null");
            }
        } else {
            int errorCode = signInResult != null && signInResult.getStatus() != null ?
                    signInResult.getStatus().getStatusCode() :
                    -1;
            if (userCancelled) {
                callback.onCancel();
            } else {
                callback.onError(errorCode, null);
            }
        }
    }

    // Maps a sign-in status code to the SDK's error code
    public static int toErrorCode(AuthStatus status) {
        // Example: status code 3 or 19 gives 10009, and 18 or 2 gives 10008. A null status or any
        // code not listed gives 10006.
        if (status == null) {
            return 10006;
        }
        // If reading statusCode throws, 13 is used, which reaches the default branch and returns
        // 10006.
        int statusCode = 13;
        try {
            statusCode = status.statusCode;
        } catch (Exception e) {

        }

        switch (statusCode) {
            case 1:
            case 9:
                return 10007;
            case 3:
            case 19:
                return 10009;
            case 18:
            case 2:
                return 10008;
            default:
                return 10006;
        }
    }

    private void startSignInIntent(Activity activity, int requestCode) {
        // Uses whichever client is current, which may be the unconnected one rebuilt after reset.
        // The host activity must forward this request code to onActivityResult.
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        activity.startActivityForResult(intent, requestCode);
    }
}
