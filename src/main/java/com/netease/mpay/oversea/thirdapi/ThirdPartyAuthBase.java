/*
 * Sets the contract each sign-in platform fills in: login, logout, token refresh, request-param
 * building and activity-result handling, with every outcome reported through the shared Callback.
 * checkAuth and syncAuth default to a failure answer, so a platform that can verify or sync a
 * login must override them. disconnect defaults to doing nothing.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.common.LoginType;
import com.netease.mpay.oversea.model.platform.PlatformType;
import com.netease.mpay.oversea.network.params.AuthParam;

import java.util.ArrayList;
import java.util.Set;

/**
 * Base of the third-party sign-in plug-ins. The host sets callback and loginType before it calls
 * login, and passes its activity results on through onActivityResult.
 */
public abstract class ThirdPartyAuthBase {

    /**
     * Receives the outcome of a login or token refresh.
     */
    public interface Callback {
        /**
         * permissions is the set the provider says the token carries.
         */
        void onSuccess(String userId, String token, Set<String> permissions);

        void onError(int code, String msg);

        void onCancel();
    }

    /**
     * Read by the subclass when it reports; it must be set before login or refresh is called, or
     * there is no one to answer.
     */
    public Callback callback;
    public LoginType loginType;

    public abstract PlatformType getPlatform();

    public abstract void login(Activity activity, boolean refresh);

    public abstract void logout(Activity activity);

    public abstract void refreshToken(Activity activity);

    /**
     * Builds the request parameters that send this platform's openId and token to the server.
     */
    public abstract ArrayList<AuthParam> buildParams(String openId, String accessToken);

    /**
     * The host forwards every activity result here, so a subclass must ignore request codes it did
     * not start.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * A platform without its own check cannot vouch for a login, so it reports 301 (invalid).
     */
    public void checkAuth(Activity activity, String openId, CheckApiAuthCallback authCallback) {
        // With a null callback nobody waits for the answer, so nothing is reported.
        if (authCallback != null) {
            authCallback.isAuthValid(301, false);
        }
    }

    /**
     * A platform without its own sync cannot authorise, so it reports 204.
     */
    public void syncAuth(Activity activity, String openId, SyncApiAuthCallback authCallback) {
        // As with checkAuth, a null callback makes this a no-op.
        if (authCallback != null) {
            authCallback.onFailure(204);
        }
    }

    /**
     * Platforms that keep no connection have nothing to close.
     */
    public void disconnect() {
    }
}
