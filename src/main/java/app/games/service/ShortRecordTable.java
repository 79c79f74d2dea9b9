/*
 * Keeps rows of six shorts in one flat array, where row r starts at index r*6 and size counts live
 * rows packed from index 0. Lookups scan in row order and stop at the first key match. The same
 * class also serves as a remote call that sends a name, a count and the popup location to the
 * games service. Row methods need the short[] constructor and accept needs the String one, since
 * each casts table.
 */
package app.games.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.games.internal.PopupManager.PopupLocationInfo;
import com.google.android.gms.games.internal.zzas;
import com.google.android.gms.internal.games.zza;

import java.io.Serializable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.GamesClientImpl;
import com.google.android.gms.tasks.TaskCompletionSource;

// Used either as a remote call (table holds a String) or as a table of
// six-short rows: key, x, y, width, height, flags (table holds a short[]).
public final class ShortRecordTable implements RemoteCall
{
    public int size;
    public Serializable table;

    public ShortRecordTable(int capacity)
    {
        table = new short[capacity * 6];
    }

    public ShortRecordTable(int size, String name)
    {
        table = name;
        this.size = size;
    }

    @Override
    public final void accept(final Api.Client client, final TaskCompletionSource callback)
    {
        // This cast holds only for an instance built with the String constructor, where size is
        // the count to send rather than a row count.
        final String name = (String)table;
        final int count = size;
        final GamesClientImpl connection = (GamesClientImpl)client;

        connection.getClass();

        try
        {
            zzas service = connection.getService();
            PopupLocationInfo info = connection.popupManager.locationInfo;
            IBinder binder = info.binder;
            Bundle bundle = info.toBundle();
            Parcel p = zza.I();
            ParcelHelper.writeInterface(p, null);
            p.writeString(name);
            p.writeInt(count);
            p.writeStrongBinder(binder);
            // The 1 written before the bundle's own bytes marks a non-null parcelable in the usual
            // Parcel layout.
            p.writeInt(1);
            bundle.writeToParcel(p, 0);
            service.Z(p, 7003);
        }
        catch(SecurityException e)
        {
        }
    }

    public final boolean getFlag(int index)
    {
        int offset = 0;
        int row = 0;

        while(row < size)
        {
            if(((short[])table)[offset] == index)
            {
                // The flag is bit 0 of the flags short, and a key with no row yields false.
                return (((short[])table)[offset + 5] & 1) != 0;
            }

            offset += 6;
            row += 1;
        }

        return false;
    }

    public final int indexOfKey(int key)
    {
        int offset = 0;
        int row = 0;

        while(row < size)
        {
            if(((short[])table)[offset] == key)
                return row;

            offset = offset + 6;
            row = row + 1;
        }

        return -1;
    }

    public final void writeRow(int row, int key, int x, int y, int width, int height, int flags)
    {
        // Each value is cast to short, so inputs outside -32768..32767 wrap, and row must be below
        // the capacity or the array write throws.
        int offset = row * 6;
        ((short[])table)[offset] = (short)key;
        ((short[])table)[offset + 1] = (short)x;
        ((short[])table)[offset + 2] = (short)y;
        ((short[])table)[offset + 3] = (short)width;
        ((short[])table)[offset + 4] = (short)height;
        ((short[])table)[offset + 5] = (short)flags;
    }

    public final void add(int key, boolean flag)
    {
        // Appends without checking for duplicates, so a repeated key adds a second row that key
        // lookups never reach.
        writeRow(size++, key, 0, 0, 0, 0, (flag ? 1 : 0));
    }

    public final void put(int key, int x, int y, int width, int height)
    {
        int row = indexOfKey(key);

        // A missing key is appended as a new row, while an existing one is overwritten in place
        // with its flag forced to 1.
        if(row == -1)
            row = size++;

        writeRow(row, key, x, y, width, height, 1);
    }

    public final int getValueAt(int x, int y)
    {
        for(int i = 0; i < size; i++)
        {
            int offset = (i * 6);

            int rX = (((short[])table)[++offset]);

            int rY = (((short[])table)[++offset]);

            int rWidth = (((short[])table)[++offset]);

            int rHeight = (((short[])table)[++offset]);

            // After five increments offset sits on the flags slot, so offset - 5 below is the
            // row's key.
            int rIndex = (((short[])table)[++offset]);

            // Ranges are half-open: a row with x 10 and width 5 covers x 10 to 14, so 15 misses.
            // The first flagged row containing the point wins.
            boolean flag = (rIndex & 1) != 0
                && x >= rX
                && x < rX + rWidth
                && y >= rY
                && y < rY + rHeight;

            if(flag)
                return (((short[])table)[offset - 5]);

        }

        return -1;
    }

    public final void insertAtFront(int key, int x, int y, int width, int height)
    {
        if(size != 0)
        {
            short[] rows = (short[])table;
            // arraycopy handles the overlap, shifting every row one slot right, so capacity must
            // exceed size.
            System.arraycopy(rows, 0, rows, 6, (6 * size));
        }

        writeRow(0, key, x, y, width, height, 1);

        size = size + 1;
    }

    public final void remove(int key)
    {
        int row = indexOfKey(key);

        if(row == -1)
            return;

        int count = --size;

        int next = row + 1;

        // moved counts the rows after the removed one. With size 3 and row 0, size becomes 2,
        // moved is 2, and rows 1 and 2 slide to 0 and 1.
        int moved = count - row;

        if((moved != 0 && next != row))
        {
            short[] rows = (short[])table;
            System.arraycopy(rows, (6 * next), rows, (6 * row), (6 * moved));
        }

    }

    public final void update(int key, int x, int y, int width, int height)
    {
        int row = indexOfKey(key);

        if(row == -1)
            return;

        // The existing flags short is passed back in, so update changes the geometry but keeps the
        // flag.
        writeRow(row, key, x, y, width, height, ((short[])table)[(row * 6) + 5]);
    }

    public final void setFlag(int key, boolean flag)
    {
        int row = indexOfKey(key);

        if(row == -1)
            return;

        ((short[])table)[(6 * row) + 5] = (short)(flag ? 1 : 0);
    }
}
