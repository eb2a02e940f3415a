/*
 * Stand-in for the Facebook SDK's token expiry alarm receiver (a sign-in service): when the alarm
 * fires, an expired current token is dropped.
 */
package com.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CurrentAccessTokenExpirationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && token.isExpired()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }
}
