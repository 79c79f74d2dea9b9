/*
 * Implements ParcelBase on top of an Android Parcel, writing and reading values in order and
 * grouping them into tagged fields. Each field starts with a size slot and an int key. startField
 * writes a placeholder size, finishField goes back and patches in the real byte count, and
 * seekToKey uses those sizes to hop from field to field. Child streams made by createChild share
 * the parcel and the caches, cover a narrower range and add two spaces to prefix.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import collection.ObjectCache;

import java.lang.reflect.Method;

public final class ParcelStream extends ParcelBase {

    public final Parcel parcel;
    public final String prefix;
    /**
     * startPosition to endPosition bounds the bytes this stream may seek in; position is the start
     * of the next field header to inspect.
     */
    public final int startPosition, endPosition;
    public int position;

    /**
     * Parcel offset of each started field's size slot, keyed by field key, which finishField uses
     * to patch the size.
     */
    public final SparseIntArray positions = new SparseIntArray();
    public int currentField = -1;
    /**
     * Key of the last field header read by seekToKey; -1 before any.
     */
    public int currentKey = -1;

    public ParcelStream(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ObjectCache<String, Method>(),
                new ObjectCache<String, Method>(), new ObjectCache<String, Class>());
    }

    public ParcelStream(Parcel parcel, int startPosition,
                        int endPosition,
                        String prefix,
                        ObjectCache<String,Method> methodCache,
                        ObjectCache<String,Method> getterCache,
                        ObjectCache<String,Class> classCache) {
        super(methodCache, getterCache, classCache);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public ParcelStream createChild() {
        // The child starts at the parcel's current offset and ends where the next field begins
        // once seekToKey has moved position, or at this stream's end if it has not.
        return new ParcelStream(parcel,
                parcel.dataPosition(),
                position == startPosition ? endPosition : position,
                prefix + "  ",
                methodCache,
                getterCache,
                classCache);
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int len = parcel.readInt();
        // A count of -1 marks a null array, as written by writeByteArray.
        if (len < 0) {
            return null;
        }
        // The array is sized from this count, and Parcel.readByteArray checks it against the
        // length that Parcel wrote itself.
        byte[] data = new byte[len];
        parcel.readByteArray(data);
        return data;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public boolean seekToKey(int key) {
        // Position parcel past key, if all keys sorted and numerics.
        //
        for (; position < endPosition; ) {

            if (currentKey == key) {
                return true;
            }
            else if (currentKey > key) {
                // Key doesn't exist in stream, stop.
                return false;
            }
            // A header is size then key, with size counted from the size slot: a field at 100 with
            // 12 data bytes after its 8-byte header has size 20, so position moves to 120. On a
            // match the parcel is left just past the key, at the field's data.
            parcel.setDataPosition(position);
            int len = parcel.readInt();
            currentKey = parcel.readInt();
            position += len;
        }
        return currentKey == key;
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable(ParcelStream.class.getClassLoader());
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void startField(int key) {
        // Any open field is closed first, so fields follow one another and never nest.
        finishField();
        currentField = key;
        positions.put(key, parcel.dataPosition());
        // Field size placeholder, this is written when field finished.
        writeInt(0);
        // Write TLV tag.
        writeInt(key);
    }

    @Override
    public void writeBoolean(boolean val) {
        parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] data) {
        if (data != null) {
            // Parcel.writeByteArray writes its own length too, so a non-null array carries two
            // counts.
            parcel.writeInt(data.length);
            parcel.writeByteArray(data);
        }
        else {
            // store null array flag the count slot.
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, parcel, 0);
    }

    @Override
    public void writeInt(int val) {
        parcel.writeInt(val);
    }

    @Override
    public void writeParcelable(Parcelable val) {
        parcel.writeParcelable(val, 0);
    }

    @Override
    public void writeString(String val) {
        parcel.writeString(val);
    }

    /**
     * Writes end minus start into the slot that startField reserved, then restores the write
     * offset so later writes append.
     */
    public void finishField() {
        if (currentField >= 0) {
            int start = positions.get(currentField);
            int end = parcel.dataPosition();
            parcel.setDataPosition(start);
            parcel.writeInt(end - start); // field size
            parcel.setDataPosition(end);
        }
    }
}
