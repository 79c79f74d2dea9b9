// Stand-in for Play Games' Games API and its options (the signed-in account the clients act for).
package app.gamesapi;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GamesApi {
    public static final GamesApi API = new GamesApi();

    public static final class Options {
        public final GoogleSignInAccount account;

        public Options(GoogleSignInAccount account) {
            this.account = account;
        }
    }
}
