/*
 * Keeps the one fixed list of Facebook read permissions and derives from that same list whether an
 * email must be asked for.
 */
package com.netease.mpay.oversea.thirdapi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The read permissions asked of Facebook at login. A token lacking any of them is not accepted.
 */
public class LoginPermissions {

    /**
     * Unmodifiable, so no caller of getPermissions can change the list that isEmailRequired
     * checks.
     */
    private static final List<String> PERMISSIONS = Collections.unmodifiableList(Arrays.asList("public_profile", "email"));

    public static List<String> getPermissions() {
        return PERMISSIONS;
    }

    /**
     * The email is asked of Google too when it is one of the Facebook permissions.
     */
    public static boolean isEmailRequired() {
        return PERMISSIONS.contains("email");
    }
}
