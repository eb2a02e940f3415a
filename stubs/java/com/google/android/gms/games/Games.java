/*
 * Stand-in for Google Play Games services (a sign-in service): the API a client adds.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;

public class Games {
    public static final Api API = new Api("Games.API");
}
