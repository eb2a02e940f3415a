/*
 * Stand-in for the MPay SDK core's Google Play services helpers. The server client id is the
 * string resource mpay_google_server_client_id that the app ships.
 */
package com.netease.mpay.oversea.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtils {

    public static boolean isAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static String getServerClientId(Context context) {
        int id = context.getResources().getIdentifier("mpay_google_server_client_id", "string", context.getPackageName());
        return context.getString(id);
    }
}
