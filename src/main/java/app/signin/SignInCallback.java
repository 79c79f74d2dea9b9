/*
 * Completes the silent sign-in started by SignInManager.run: a success passes the account to
 * setupClients, while a failure launches signInClient's interactive sign-in Intent with request
 * code 29442.
 */
package app.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;

import com.google.android.gms.tasks.Task;

public final class SignInCallback implements OnCompleteListener {
	public final SignInManager owner;

	@Override
	public final void onComplete(Task task) {
		if (task.isSuccessful()) {
			owner.setupClients((GoogleSignInAccount) task.getResult());
		} else {
			SignInManager.launchForResult(owner.signInClient.getSignInIntent(), 29442);
		}
	}

	public SignInCallback(SignInManager owner) {
		this.owner = owner;
	}
}
