/*
 * Stand-in for the Facebook SDK's login behaviours (a sign-in service).
 */
package com.facebook.login;

/**
 * This has only two behaviours, while the SDK's enum has more, such as NATIVE_ONLY.
 */
public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    WEB_ONLY
}
