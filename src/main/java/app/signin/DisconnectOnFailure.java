package app.signin;

/**
 * Any failure while loading achievements resets state and sends event 2.
 */
public final class DisconnectOnFailure implements e1.d_2 {
	public final SignInManager owner;

	public DisconnectOnFailure(SignInManager owner) {
		this.owner = owner;
	}

	@Override
	public final void a(Exception error) {
		owner.onDisconnected();
	}
}
