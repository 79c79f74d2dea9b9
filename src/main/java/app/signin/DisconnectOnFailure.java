/*
 * On any error, resets the owning SignInManager through onDisconnected, which posts event 2.
 */
package app.signin;

import com.google.android.gms.tasks.OnFailureListener;

public final class DisconnectOnFailure implements OnFailureListener {
	public final SignInManager owner;

	public DisconnectOnFailure(SignInManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onFailure(Exception error) {
		owner.onDisconnected();
	}
}
