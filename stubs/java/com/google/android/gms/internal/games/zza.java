// Stand-in for Play Games' service proxy helper: obtains a request parcel.
package com.google.android.gms.internal.games;

import android.os.Parcel;

public final class zza {
    public static Parcel I() {
        // Writes no interface token, unlike the library's proxy helper.
        return Parcel.obtain();
    }
}
