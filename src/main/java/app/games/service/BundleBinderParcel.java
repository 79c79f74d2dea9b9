/*
 * Carries a Bundle and a binder across a parcel. writeToParcel emits them as fields 1 and 2 inside
 * one header, which are the ids BundleBinderCreator reads back. The second constructor fills both
 * from a PopupLocationInfo.
 */
package app.games.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.gamesclient.ParcelableBase;
import app.logging.ParcelCodec;
import com.google.android.gms.games.internal.PopupManager.PopupLocationInfo;

public final class BundleBinderParcel extends ParcelableBase
{
    public static final Parcelable.Creator<BundleBinderParcel> CREATOR = new BundleBinderCreator();

    public final Bundle extras;
    public final IBinder binder;

    public BundleBinderParcel(Bundle extras, IBinder binder)
    {
        this.extras = extras;
        this.binder = binder;
    }

    public BundleBinderParcel(PopupLocationInfo holder)
    {
        extras = holder.toBundle();
        binder = holder.binder;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i)
    {
        int headerStart = ParcelCodec.beginHeader(parcel, 20293);
        ParcelCodec.writeBundle(parcel, 1, extras);
        ParcelCodec.writeBinder(parcel, 2, binder);
        // Closing the header after both fields records where the object ends, which the reader
        // uses as its loop bound.
        ParcelCodec.finishHeader(parcel, headerStart);
    }
}
