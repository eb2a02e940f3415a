/*
 * Adapts the Facebook SDK login and access-token APIs to the SDK's third-party auth interface.
 * Interactive login registers one callback manager on the shared LoginManager, and the results
 * arrive only when the host forwards onActivityResult here. Login, refresh and sign-in successes
 * go through notifySuccess, which reports the user id, token and permissions to the inherited
 * callback, or error -3. checkAuth and syncAuth first try an asynchronous token refresh and then
 * fall back to the cached current token. syncAuth also opens the login screen when validateToken
 * rejects the token, and every failing check in validateToken clears the current token.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CurrentAccessTokenExpirationBroadcastReceiver;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.core.SdkManager;
import com.netease.mpay.oversea.model.platform.PlatformType;
import com.netease.mpay.oversea.network.params.AuthParam;
import com.netease.mpay.oversea.network.params.KeyValueParam;
import com.netease.mpay.oversea.ui.LoginLauncher;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;
import java.util.Set;

public class FacebookAuth extends ThirdPartyAuthBase {

    /**
     * Created on the first non-refresh login and kept after that, so the LoginManager callback is
     * registered once per instance. Until then it is null, and onActivityResult does nothing.
     */
    private CallbackManager callbackManager;

    @Override
    public PlatformType getPlatform() {
        return PlatformType.FACEBOOK;
    }

    @Override
    public void logout(Activity activity) {
        // Logout only clears the SDK's current token; nothing is reported to the callback.
        AccessToken.setCurrentAccessToken(null);
    }

    @Override
    public void refreshToken(final Activity activity) {
        // Each refresh outcome ends in exactly one callback call. A usable refreshed token goes to
        // notifySuccess; otherwise error -3 is reported.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                if (accessToken == null || accessToken.isExpired() || TextUtils.isEmpty(accessToken.getUserId()) || TextUtils.isEmpty(accessToken.getToken())) {
                    callback.onError(-3, "token is null");
                }
                else {
                    notifySuccess(accessToken);
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException e) {
                // When the refresh fails, the token the SDK still holds is accepted if it passes
                // the same checks notifySuccess applies. A failed refresh therefore does not force
                // a new login while a cached token is still good.
                AccessToken token = AccessToken.getCurrentAccessToken();
                boolean isValid = token != null && !token.isExpired();
                if (isValid && !TextUtils.isEmpty(token.getUserId()) && !TextUtils.isEmpty(token.getToken())) {
                    notifySuccess(token);
                }
                else {
                    callback.onError(-3, "token is null");
                }
            }
        });

    }

    @Override
    public ArrayList<AuthParam> buildParams(String openId, String accessToken) {
        ArrayList<AuthParam> params = new ArrayList<AuthParam>();
        // Both values are required; if either is null the list comes back empty rather than
        // holding half of the pair.
        if (openId != null && accessToken != null){
            params.add(new KeyValueParam("account", openId));
            params.add(new KeyValueParam("access_token", accessToken));
        }
        return params;
    }

    @Override
    public void login(final Activity activity, boolean refresh) {
        if (refresh) {
            // With refresh the cached token is reported without any network call or UI; a null or
            // expired token becomes error -3 inside notifySuccess.
            notifySuccess(AccessToken.getCurrentAccessToken());
        }
        else {
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                if (loginResult == null) {
                                    callback.onError(-3, "token is null");
                                } else {
                                    AccessToken token = loginResult.getAccessToken();
                                    if (token == null) {
                                        callback.onError(-3, "token is null");
                                    } else {
                                        notifySuccess(token);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                callback.onCancel();
                            }

                            @Override
                            public void onError(FacebookException error) {
                                // Facebook errors become code -2, with the exception message when
                                // one exists.
                                callback.onError(-2, error != null ? error.getMessage() : null);
                            }
                        });
            }

            // Any existing Facebook session is dropped before the new login. The native app is
            // tried first, with the web flow as fallback, and the login asks for the read
            // permissions that validateToken later requires.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            LoginManager.getInstance().logInWithReadPermissions(activity, LoginPermissions.getPermissions());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the SDK throws while handling the result, the token-expiration alarm is cancelled and
        // error -2 is reported.
        if (callbackManager != null) {
            try {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                cancelExpirationAlarm(SdkManager.getInstance().getSession().getContext());
                callback.onError(-2, null);
            }
        }
    }

    private void cancelExpirationAlarm(Context context) {
        try {
            // Builds a broadcast PendingIntent for CurrentAccessTokenExpirationBroadcastReceiver
            // with this action, so AlarmManager.cancel removes a matching alarm. Any Throwable is
            // swallowed, so this cleanup cannot replace the error the caller reports next.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, CurrentAccessTokenExpirationBroadcastReceiver.class);
            intent.setAction("com.facebook.sdk.ACTION_CURRENT_ACCESS_TOKEN_CHANGED");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.cancel(pendingIntent);
        } catch (Throwable e) {
        }
    }

    private void notifySuccess(AccessToken token) {
        // The token must be non-null and unexpired, and its user id and token string must both be
        // non-empty.
        boolean isValid = token != null && !token.isExpired();
        if (isValid && !TextUtils.isEmpty(token.getUserId()) && !TextUtils.isEmpty(token.getToken())) {
            callback.onSuccess(token.getUserId(), token.getToken(), token.getPermissions());
        } else {
            callback.onError(-3, "token is null");
        }
    }

    @Override
    public void checkAuth(Activity activity, String openId, final CheckApiAuthCallback authCallback) {

        // Reports 300 with true when the refreshed token passes validateToken, else 301 with
        // false. A failed validation also clears the current token. After a failed refresh, only
        // the cached token's expiry is checked, not the open id or the permissions.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                boolean success = validateToken(accessToken, openId) == 0;
                if (authCallback != null) {
                    authCallback.isAuthValid(success ? 300 : 301, success);
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException e) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                boolean success = accessToken != null && !accessToken.isExpired();
                if (authCallback != null) {
                    authCallback.isAuthValid(success ? 300 : 301, success);
                }
            }
        });
    }

    @Override
    public void syncAuth(final Activity activity, final String openId, final SyncApiAuthCallback authCallback) {

        // A null or finishing activity cannot host the login screen, so the caller gets 204 at
        // once.
        if (activity != null && !activity.isFinishing()) {
            // Receives the result of the login screen. The new current token is checked again
            // against openId, and any failure clears the current token before the code goes to the
            // caller's callback.
            final SyncApiAuthCallback syncCallback = new SyncApiAuthCallback() {
                @Override
                public void onSuccess(String userId, String token, Set<String> permissions) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    int result = validateToken(accessToken, openId);
                    if (result == 0) {
                        if (authCallback != null) {
                            authCallback.onSuccess(userId, token, accessToken.getPermissions());
                        }
                    } else {
                        onFailure(result);
                    }
                }

                @Override
                public void onFailure(int result) {
                    AccessToken.setCurrentAccessToken(null);
                    if (authCallback != null) {
                        authCallback.onFailure(result);
                    }
                }
            };

            // An empty openId cannot match any token, so the call fails with 205 before any
            // refresh.
            if (TextUtils.isEmpty(openId)) {
                syncCallback.onFailure(205);
                return;
            }

            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    // A refreshed token that matches openId and holds every required permission is
                    // reported directly. Otherwise the login screen opens with syncCallback, and
                    // the caller hears back only after that screen finishes.
                    if (validateToken(accessToken, openId) == 0) {
                        if (authCallback != null) {
                            authCallback.onSuccess(accessToken.getUserId(), accessToken.getToken(), accessToken.getPermissions());
                        }
                    }
                    else {
                        LoginLauncher.launchLogin(activity, PlatformType.FACEBOOK.getValue(), new TransmissionData.ApiLoginData(syncCallback));
                    }
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException e) {
                    // After a failed refresh, the cached token is accepted on its expiry and
                    // non-empty fields alone, without the open-id or permission checks.
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    boolean isValid = accessToken != null && !accessToken.isExpired();
                    if (isValid && !TextUtils.isEmpty(accessToken.getUserId()) && !TextUtils.isEmpty(accessToken.getToken())) {
                        if (authCallback != null) {
                            authCallback.onSuccess(accessToken.getUserId(), accessToken.getToken(), accessToken.getPermissions());
                        }
                    }
                    else {
                        LoginLauncher.launchLogin(activity, PlatformType.FACEBOOK.getValue(), new TransmissionData.ApiLoginData(syncCallback));
                    }
                }
            });
        }
        else {
            if (authCallback != null) {
                authCallback.onFailure(204);
            }
        }
    }

    /**
     * Checks the token against the expected open id and the required permissions.
     * Clears the current token on failure.
     * @return 0 if valid, 203 if the token belongs to another user, 204 otherwise
     */
    private int validateToken(AccessToken accessToken, String openId) {

        if (accessToken == null || accessToken.isExpired() || TextUtils.isEmpty(accessToken.getUserId()) || TextUtils.isEmpty(accessToken.getToken())) {
            AccessToken.setCurrentAccessToken(null);
            return 204;
        }

        // This is a substring test. If the token's user id appears anywhere in openId the check
        // passes; otherwise the result is 203.
        if (!openId.contains(accessToken.getUserId())) {
            AccessToken.setCurrentAccessToken(null);
            return 203;
        }

        Set<String> permissionSet = accessToken.getPermissions();
        // A missing permission set is treated like a missing permission and gives 204.
        if (permissionSet == null) {
            AccessToken.setCurrentAccessToken(null);
            return 204;
        }

        // Every permission requested at login must be granted; the first missing one clears the
        // token and gives 204.
        for (String permission : LoginPermissions.getPermissions()) {
            Logger.log("permission:" + permission);
            if (!permissionSet.contains(permission) ) {
                AccessToken.setCurrentAccessToken(null);
                return 204;
            }
        }

        return 0;
    }
}
