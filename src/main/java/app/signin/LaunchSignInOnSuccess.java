package app.signin;

import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Starts whatever intent a successful task returns, using request code 29443.
 */
public final class LaunchSignInOnSuccess implements OnSuccessListener {
	@Override
	public final void onSuccess(Object data) {
		SignInManager.launchSignIn((Intent) data, 29443);
	}
}
