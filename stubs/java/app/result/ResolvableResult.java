// Stand-in for Play services' ResolvableApiException: a failure whose status carries a resolution.
package app.result;

import app.api.StatusException;

import com.google.android.gms.common.api.Status;

public final class ResolvableResult extends StatusException {
    public ResolvableResult(Status status) {
        super(status);
    }
}
