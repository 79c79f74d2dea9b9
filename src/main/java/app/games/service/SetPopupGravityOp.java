/*
 * Stores a fixed gravity of 49 in the client's popup location info and completes the task at once
 * with a null result, with no service call.
 */
package app.games.service;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.GamesClientImpl;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SetPopupGravityOp implements RemoteCall
{
    public final int gravity;

    public SetPopupGravityOp()
    {
        gravity = 49;
    }

    @Override
    public final void accept(final Api.Client client, final TaskCompletionSource callback)
    {
        ((GamesClientImpl)client).popupManager.locationInfo.gravity = gravity;

        callback.setResult(null);
    }
}
