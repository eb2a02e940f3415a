/*
 * Stand-in for Google Play services' sign-in options (a sign-in service): the scopes asked for and
 * the server client id an auth code is asked for.
 */
package com.google.android.gms.auth.api.signin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<String>(Arrays.asList("openid")), null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<String>(Arrays.asList("games")), null);

    final Set<String> scopes;
    final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static class Builder {
        private final Set<String> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<String>(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            // Takes any id, even null or empty, and a later call replaces an earlier one; Play
            // services rejects an empty id or a second, different one.
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestProfile() {
            scopes.add("profile");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId);
        }
    }
}
