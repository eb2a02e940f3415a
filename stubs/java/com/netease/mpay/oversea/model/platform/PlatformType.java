/*
 * Stand-in for the MPay SDK core's sign-in platforms, each with the number the host uses for it.
 */
package com.netease.mpay.oversea.model.platform;

public enum PlatformType {
    GOOGLE(1),
    FACEBOOK(2);

    private final int value;

    PlatformType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
