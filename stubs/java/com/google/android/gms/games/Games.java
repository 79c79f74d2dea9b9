// Stand-in for Play Games' Games: its API token and its options (the signed-in account the clients
// act for).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;

public final class Games {
    public static final Api API = new Api();

    public static final class GamesOptions {
        public final GoogleSignInAccount account;

        public GamesOptions(GoogleSignInAccount account) {
            this.account = account;
        }
    }
}
