/*
 * Stand-in for the MPay SDK core's auth request parameter: one named value sent to the MPay server.
 */
package com.netease.mpay.oversea.network.params;

public abstract class AuthParam {
    public final String key;
    public final String value;

    protected AuthParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
