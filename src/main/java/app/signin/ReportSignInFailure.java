package app.signin;

import com.google.android.gms.tasks.OnFailureListener;

import mojo.Platform;

/**
 * Failures are only logged; connection state stays as it was.
 */
public final class ReportSignInFailure implements OnFailureListener {
	@Override
	public final void onFailure(Exception error) {
		Platform.logError(error);
	}
}
