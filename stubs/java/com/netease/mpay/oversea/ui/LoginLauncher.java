/*
 * Stand-in for the MPay SDK core's login screen. It runs the platform's plug-in login on the given
 * activity and hands the outcome to the ApiLoginData's callback; a cancelled or failed login is
 * reported as 204, and the plug-in is disconnected and forgotten once its outcome is in. The activity
 * passes its results on through onActivityResult, which gives them to the running plug-in.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.common.LoginType;
import com.netease.mpay.oversea.model.platform.PlatformType;
import com.netease.mpay.oversea.thirdapi.FacebookAuth;
import com.netease.mpay.oversea.thirdapi.GoogleAuth;
import com.netease.mpay.oversea.thirdapi.ThirdPartyAuthBase;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.Set;

public class LoginLauncher {

    private static ThirdPartyAuthBase running;

    public static void launchLogin(Activity activity, int platform, final TransmissionData.ApiLoginData data) {
        Logger.log("launchLogin:" + platform);
        final ThirdPartyAuthBase auth = platform == PlatformType.FACEBOOK.getValue() ? new FacebookAuth() : new GoogleAuth();
        auth.loginType = LoginType.LOGIN;
        auth.callback = new ThirdPartyAuthBase.Callback() {
            @Override
            public void onSuccess(String userId, String token, Set<String> permissions) {
                auth.disconnect();
                running = null;
                data.callback.onSuccess(userId, token, permissions);
            }

            @Override
            public void onError(int code, String msg) {
                Logger.log("login error:" + code + " " + msg);
                onCancel();
            }

            @Override
            public void onCancel() {
                auth.disconnect();
                running = null;
                data.callback.onFailure(204);
            }
        };
        running = auth;
        auth.login(activity, false);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (running != null) {
            running.onActivityResult(requestCode, resultCode, data);
        }
    }
}
