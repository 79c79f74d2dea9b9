/*
 * Sends a named score value to the games service in one binder call, writing no callback interface
 * and a null trailing string after the value.
 */
package app.games.service;

import android.os.Parcel;

import com.google.android.gms.games.internal.zzas;
import com.google.android.gms.internal.games.zza;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.GamesClientImpl;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class SubmitScoreOp implements RemoteCall
{
    public final long value;
    public final String name;

    public SubmitScoreOp(String name, long value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public final void accept(Api.Client client, final TaskCompletionSource callback)
    {
        final GamesClientImpl connection = (GamesClientImpl)client;

        // Dereferences the client so that a null one throws before the try block.
        connection.getClass();

        try
        {
            zzas service = connection.getService();
            Parcel parcel = zza.I();
            ParcelHelper.writeInterface(parcel, null);
            parcel.writeString(name);
            parcel.writeLong(value);
            parcel.writeString(null);
            // A SecurityException from this call is caught and dropped, and callback is left
            // untouched on every path.
            service.Z(parcel, 7002);
        }
        catch(SecurityException e)
        {
        }
    }
}
