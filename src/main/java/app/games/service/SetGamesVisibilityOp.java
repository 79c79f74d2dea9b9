/*
 * Sends a visibility setting to the games service in one binder call, passing a callback that
 * wraps the task so the service can answer. Because visible is always false here, the value 0 is
 * what gets sent.
 */
package app.games.service;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.internal.zzas;
import com.google.android.gms.internal.games.zza;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.internal.GamesClientImpl;
import app.gamesclient.TaskBinderCallback;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SetGamesVisibilityOp implements RemoteCall
{
    public final boolean visible;

    public SetGamesVisibilityOp()
    {
        visible = false;
    }

    @Override
    public final void accept(final Api.Client client, final TaskCompletionSource callback)
    {
        final int visible = this.visible ? 1 : 0;
        final GamesClientImpl connection = (GamesClientImpl)client;

        // getClass is called only for its side effect: a null client fails here with a
        // NullPointerException, outside the try block.
        connection.getClass();

        try
        {
            zzas service = connection.getService();
            TaskBinderCallback binderCallback = new TaskBinderCallback(callback);
            Parcel parcel = zza.I();
            ParcelHelper.writeInterface(parcel, binderCallback);
            parcel.writeInt(visible);
            service.Z(parcel, 6001);
        }
        catch(SecurityException e)
        {
            // When a task was supplied, a SecurityException from the service call fails it with an
            // ApiException carrying status code 4 and that code's string.
            if(callback != null)
            {
                final ApiException failedResult = new ApiException(new Status(4, CommonStatusCodes.getStatusCodeString(4)));
                callback.setException(failedResult);
            }
        }
    }
}
