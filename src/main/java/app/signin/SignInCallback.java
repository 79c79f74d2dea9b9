package app.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import e1.r_2;

import u.o_2;

/**
 * A successful task builds the game clients; otherwise an interactive sign-in intent is launched
 * with request code 29442.
 */
public final class SignInCallback implements e1.c_2<GoogleSignInAccount> {
	public final SignInManager owner;

	@Override
	public final void a(r_2 task) {
		if (task.d()) {
			owner.setupClients((GoogleSignInAccount) task.c());
		} else {
			t.a_2 client = owner.signInClient;
			Context context = client.a;
			Intent intent;
			// e() of 4 gives the plain intent, 3 the fallback action, and any other value the
			// no-implementation action.
			switch (client.e() - 1) {
				case 3:
					intent = o_2.a(context, client.d);
					break;
				case 2:
					o_2.a.a("getFallbackSignInIntent()");
					intent = o_2.a(context, client.d);
					intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
					break;
				default:
					o_2.a.a("getNoImplementationSignInIntent()");
					intent = o_2.a(context, client.d);
					intent.setAction("com.google.android.gms.auth.NO_IMPL");
					break;
			}
			SignInManager.launchSignIn(intent, 29442);
		}
	}

	public SignInCallback(SignInManager owner) {
		this.owner = owner;
	}
}
