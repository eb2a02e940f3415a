/*
 * Stand-in for the MPay SDK core's data handed to its screens: for the login screen, the callback
 * that receives the login's outcome.
 */
package com.netease.mpay.oversea.ui;

import com.netease.mpay.oversea.SyncApiAuthCallback;

public class TransmissionData {

    public static class ApiLoginData {
        public final SyncApiAuthCallback callback;

        public ApiLoginData(SyncApiAuthCallback callback) {
            this.callback = callback;
        }
    }
}
