/*
 * Launches a successful task's result as an Intent through SignInManager, with request code 29443.
 */
package app.signin;

import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

public final class LaunchIntentOnSuccess implements OnSuccessListener {
	@Override
	public final void onSuccess(Object data) {
		SignInManager.launchForResult((Intent) data, 29443);
	}
}
