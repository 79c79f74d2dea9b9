package app.signin;

import mojo.Platform;

/**
 * Failures are only logged; connection state stays as it was.
 */
public final class ReportSignInFailure implements e1.d_2 {
	@Override
	public final void a(Exception error) {
		Platform.logError(error);
	}
}
