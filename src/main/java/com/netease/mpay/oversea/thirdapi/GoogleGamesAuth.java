/*
 * Runs the same Google Sign-In flow as GoogleAuth, but the client also adds the Games API and uses
 * the games default sign-in options plus a profile request. It still reports the platform as
 * GOOGLE. login or refreshToken connects the client, and onConnected picks silent sign-in for
 * REFRESH or the sign-in screen with request code 32 otherwise. Both paths end in
 * handleSignInResult, which reports the server auth code, a cancel or an error to the inherited
 * callback.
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
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.common.LoginType;
import com.netease.mpay.oversea.common.PlayServicesUtils;
import com.netease.mpay.oversea.model.platform.PlatformType;
import com.netease.mpay.oversea.network.params.AuthParam;
import com.netease.mpay.oversea.network.params.KeyValueParam;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class GoogleGamesAuth extends ThirdPartyAuthBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Activity activity;
    private GoogleApiClient apiClient;
    /**
     * Set from the sign-in screen in onActivityResult, together with userCancelled.
     */
    private GoogleSignInResult signInResult;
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
        // The connection outcome arrives in onConnected or onConnectionFailed, which use the
        // activity stored by setActivity.
        apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    /**
     * Unlike GoogleAuth's builder, this returns a new client on each call without storing it.
     * Callers assign the result only when apiClient is null, so one client is kept until reset.
     */
    public GoogleApiClient buildClient(Activity activity) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity).addApi(Games.API);
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(PlayServicesUtils.getServerClientId(activity)).requestProfile();
        if (LoginPermissions.isEmailRequired()) {
            optionsBuilder.requestEmail();
        }
        GoogleSignInOptions options = optionsBuilder.build();
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, options);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        return builder.build();
    }

    @Override
    public PlatformType getPlatform() {
        return PlatformType.GOOGLE;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == 32) {
            // Locks on GoogleAuth.class rather than this class, so result handling is serialized
            // with GoogleAuth's handler as well.
            synchronized (GoogleAuth.class) {
                userCancelled = responseCode != Activity.RESULT_OK;
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                signInResult = result;
                handleSignInResult(result);
            }
        }
        else if (requestCode == 34
                || requestCode == 33) {
            // Request codes 33 and 34 are both reported as error -4.
            notifyError(-4, "Google Service Need Update or enable");
        }
    }

    private void notifyError(int errorCode, String msg) {
        callback.onError(errorCode, msg);
    }

    public void reset() {
        // Does nothing unless connected. When connected, it signs out, disconnects and sets the
        // client to null so the next setActivity builds a new one.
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

        // Keeps the client for the next connect, unlike reset.
        apiClient.disconnect();
    }

    @Override
    public void login(Activity activity, boolean refresh) {
        if (!checkPlayServices(activity)) {
            // The raw Play services availability status becomes the error code.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            callback.onError(code, null);
        } else {
            connectClient(activity);
        }
    }

    @Override
    public void refreshToken(Activity activity) {
        setActivity(activity);
        // refreshToken skips the Play services check that login makes. onConnected takes the
        // silent path only when loginType is REFRESH.
        apiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    @Override
    public void logout(Activity activity) {
        try {
            // A client is needed before reset can check it; a client that was never connected
            // makes reset a no-op. Exceptions are printed and then dropped.
            if (apiClient == null) {
                apiClient = buildClient(activity);
            }
            reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setActivity(Activity activity) {
        if (apiClient == null) {
            apiClient = buildClient(activity);
        }
        this.activity = activity;

    }

    private void handleConnected(Activity activity, ConnectionResult result) {
        if (result.isSuccess()) {
            // These login types get one sign-out and a client rebuild before the first sign-in
            // screen; needsReset stops it from repeating.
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
        // A null or unsuccessful connection reports its error code. On success, a silent sign-in
        // result is handled at once or through a callback with a 5-second timeout.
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
        ConnectionResult connectionResult = apiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API);
        Logger.log("auth:" + apiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API));
        // A missing sign-in result becomes a ConnectionResult with code 17, which is not a
        // success, so the error paths run instead of a null dereference.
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
        notifyError(cause, null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // In refresh mode the error goes straight to the callback; otherwise handleConnectionError
        // may open the sign-in screen.
        if (LoginType.REFRESH == loginType) {
            notifyError(connectionResult != null ? connectionResult.getErrorCode() : -1, null);
        } else {
            handleConnectionError(activity, connectionResult);
        }
    }

    private void handleConnectionError(Activity activity, ConnectionResult connectionResult) {
        int code = connectionResult != null ? connectionResult.getErrorCode() : -1;
        Logger.log("error code:" + code);

        // A resolvable failure opens the sign-in intent with code 32; an unresolvable one, or
        // null, reports its code or -1.
        if (connectionResult != null && connectionResult.hasResolution()) {
            startSignInIntent(activity, 32);
        } else {
            notifyError(code, null);
        }
    }

    @Override
    public ArrayList<AuthParam> buildParams(String openId, String accessToken) {
        ArrayList<AuthParam> params = new ArrayList<AuthParam>();
        // openId is not sent; the auth code goes under auth_code, and a null code gives an empty
        // list.
        if (accessToken != null){
            params.add(new KeyValueParam("auth_code", accessToken));
        }
        return params;
    }

    private void handleSignInResult(GoogleSignInResult signInResult) {
        // Success means a non-empty server auth code, reported with a null user id and no
        // permissions. A failure becomes onCancel when the last sign-in screen returned non-OK,
        // else onError with the status code or -1.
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

    private void startSignInIntent(Activity activity, int requestCode) {
        // The sign-in screen's result must reach onActivityResult with this request code to be
        // handled.
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        activity.startActivityForResult(intent, requestCode);
    }
}
