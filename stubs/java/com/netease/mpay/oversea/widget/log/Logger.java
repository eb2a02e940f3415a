/*
 * Stand-in for the MPay SDK core's logger: writes to the Android log under the tag "mpay".
 */
package com.netease.mpay.oversea.widget.log;

import android.util.Log;

public class Logger {
    public static void log(String msg) {
        Log.d("mpay", msg);
    }
}
