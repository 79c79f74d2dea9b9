package app.games.service;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.games.internal.zzas;
import com.google.android.gms.internal.games.zza;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.GamesClientImpl;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Asks the games service for the Intent of the named leaderboard and hands it to the callback.
 */
public final class GetIntentOp implements RemoteCall
{
    public final int timeSpan;
    public final int collection;

    public final String name;

    public GetIntentOp(String name)
    {
        this.name = name;
        // Time span and collection are always -1 here, and both are still written to the request.
        timeSpan = -1;
        collection = -1;
    }

    @Override
    public final void accept(final Api.Client client, final TaskCompletionSource callback)
    {
        final GamesClientImpl connection = (GamesClientImpl)client;

        zzas service = connection.getService();
        Parcel request = zza.I();
        request.writeString(name);
        request.writeInt(timeSpan);
        request.writeInt(collection);
        Parcel reply = service.R(request, 18001);

        // The reply is recycled only after the Intent has been read from it.
        Intent intent = (Intent)ParcelHelper.readParcelable(reply, Intent.CREATOR);
        reply.recycle();

        callback.setResult(intent);
    }
}
