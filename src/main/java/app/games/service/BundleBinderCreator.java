/*
 * Rebuilds a BundleBinderParcel from a header-delimited run of tagged fields. Field 1 becomes the
 * Bundle and field 2 the binder, any other field is skipped, and a field that never appears stays
 * null.
 */
package app.games.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class BundleBinderCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel p)
    {
        int end = ParcelReader.readHeader(p);
        Bundle extras = null;
        IBinder binder = null;

        while(p.dataPosition() < end)
        {
            int i = p.readInt();
            // Only the low 16 bits of the field header form the id, while the full int is still
            // passed to the readers.
            char id = (char)i;

            if(id != 1)
            {
                if(id != 2)
                    ParcelReader.skipField(p, i);

                else
                    binder = ParcelReader.readBinder(p, i);

                continue;
            }

            extras = ParcelReader.readBundle(p, i);
        }

        ParcelReader.checkEnd(p, end);

        return new BundleBinderParcel(extras, binder);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new BundleBinderParcel[i];
    }
}
