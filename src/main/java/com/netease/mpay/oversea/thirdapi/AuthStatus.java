/*
 * Holds one status code in a final field that only the constructor sets.
 */
package com.netease.mpay.oversea.thirdapi;

/**
 * A sign-in status code as the provider reported it. GoogleAuth.toErrorCode maps it to the SDK's
 * error code.
 */
public class AuthStatus {

    public final int statusCode;

    public AuthStatus(int statusCode) {
        this.statusCode = statusCode;
    }
}
