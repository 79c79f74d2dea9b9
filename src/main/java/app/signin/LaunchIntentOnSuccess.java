package app.signin;

import android.content.Intent;

/**
 * Starts whatever intent a successful task returns, using request code 29443.
 */
public final class LaunchIntentOnSuccess implements e1.e_2 {
	@Override
	public final void b(Object data) {
		SignInManager.launchSignIn((Intent) data, 29443);
	}
}
