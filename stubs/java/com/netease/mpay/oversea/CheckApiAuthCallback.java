/*
 * Stand-in for the MPay SDK core's API auth check callback (the host of the sign-in plug-ins).
 */
package com.netease.mpay.oversea;

public interface CheckApiAuthCallback {
    void isAuthValid(int code, boolean valid);
}
