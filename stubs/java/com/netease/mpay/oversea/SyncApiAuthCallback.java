/*
 * Stand-in for the MPay SDK core's API auth sync callback (the host of the sign-in plug-ins).
 */
package com.netease.mpay.oversea;

import java.util.Set;

public interface SyncApiAuthCallback {
    void onSuccess(String userId, String token, Set<String> permissions);

    void onFailure(int code);
}
