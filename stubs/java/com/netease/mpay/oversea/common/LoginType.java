/*
 * Stand-in for the MPay SDK core's login kinds, which the host sets on a plug-in before login.
 */
package com.netease.mpay.oversea.common;

public enum LoginType {
    LOGIN,
    REFRESH,
    SWITCH_ACCOUNT,
    LOGIN_BIND,
    BIND_USER
}
