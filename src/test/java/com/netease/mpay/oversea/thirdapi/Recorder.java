/*
 * Collects every callback from the plug-ins and the SDK auth calls into one ordered list of
 * strings, so a test can check a whole run with one assertEquals.
 */
package com.netease.mpay.oversea.thirdapi;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The host's side of every callback: writes down each outcome as a line. */
class Recorder implements ThirdPartyAuthBase.Callback, SyncApiAuthCallback, CheckApiAuthCallback {
    final List<String> log = new ArrayList<String>();

    public void onSuccess(String userId, String token, Set<String> permissions) {
        // The permissions pass through a TreeSet so the line lists them in a stable sorted order;
        // an empty set prints as [].
        log.add("success " + userId + " " + token + " " + new TreeSet<String>(permissions));
    }

    public void onError(int code, String msg) {
        log.add("error " + code + " " + msg);
    }

    public void onCancel() {
        log.add("cancel");
    }

    public void onFailure(int code) {
        log.add("failure " + code);
    }

    public void isAuthValid(int code, boolean valid) {
        log.add("valid " + code + " " + valid);
    }
}
