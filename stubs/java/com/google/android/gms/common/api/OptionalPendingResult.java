/*
 * Stand-in for Google Play services' pending result (a sign-in service); the stand-in's results are
 * known at once, so it is always done.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class OptionalPendingResult<R> {
    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }

    public void setResultCallback(ResultCallback<R> callback, long time, TimeUnit unit) {
        // Calls back at once; time and unit are ignored.
        callback.onResult(result);
    }
}
