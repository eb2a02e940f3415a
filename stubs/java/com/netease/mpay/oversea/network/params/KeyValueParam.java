/*
 * Stand-in for the MPay SDK core's plain key/value auth parameter.
 */
package com.netease.mpay.oversea.network.params;

public class KeyValueParam extends AuthParam {
    public KeyValueParam(String key, String value) {
        super(key, value);
    }
}
