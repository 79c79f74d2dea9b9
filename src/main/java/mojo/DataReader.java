/*
 * Decodes big-endian values from a byte array, advancing bytePos past each one, and reads bits
 * separately from bitWords using bitPosition. Arrays and strings carry a length prefix, either a
 * variable count or an unsigned short, and zero lengths return shared empty instances instead of
 * allocating. Entries resolve 16-bit indexes against the entries table, or create a sprite and
 * hand it this reader.
 */
package mojo;

import proguard.annotation.Keep;

public final class DataReader extends Base {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final short[] EMPTY_SHORTS = new short[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final String[] EMPTY_STRINGS = new String[0];
    public byte[] data;
    public int bytePos;
    public int bitPosition;
    /**
     * Bits are taken from the least significant end of each 32-bit word, word 0 first.
     */
    public int[] bitWords;
    public PooledObject[] entries;
    public int limit;
    public PooledItem linker;
    
    @Keep
    public DataReader(byte[] data, int bytePos, int limit) {
        this.data = data;
        this.bytePos = bytePos;
        this.limit = limit;
    }
    
    public boolean readBit() {
        int bit = bitPosition;
        bitPosition += 0x1;
        return (bitWords[(bit >> 0x5)] >> (bit & 0x1f) & 0x1) != 0;
    }
    
    public int readBits(int nbits) {
        int startBit = bitPosition;
        bitPosition += nbits;
        int remainingInWord = 32 - (startBit & 0x1f);
        int result = bitWords[(startBit >> 0x5)] >> (startBit & 0x1f);
        if (nbits > remainingInWord) {
            // Example: startBit 30 and nbits 4 give remainingInWord 2, so the top two bits of word
            // 0 are masked (the shift may sign-extend) and word 1's low bits go above them before
            // the final 4-bit mask.
            result = (result & ((1 << remainingInWord) - 1)) | (bitWords[((startBit >> 0x5) + 0x1)] << remainingInWord);
        }
        result &= (1 << nbits) - 1;
        return result;
    }
    
    public int readByte() {
        // Returns a sign-extended value from -128 to 127; readUnsignedByte gives 0 to 255.
        return data[bytePos++];
    }
    
    public PooledObject readEntry() {
        int index = readIndex();
        PooledObject result;
        // The high bit marks an entry that is created on demand instead of taken from the table.
        if ((0x8000 & index) == 0)
            result = entries[index];
        else {
            result = Game.instance.createSprite((0x7fff & index));
            // The new sprite gets this reader positioned just after its index.
            result.render(this);
        }
        return result;
    }
    
    public PooledObject readEntryDirect() {
        // readIndex sign-extends, so an index with the high bit set comes out negative here.
        return entries[readIndex()];
    }
    
    public int readInt() {
        int pos = bytePos;
        byte[] arr = data;
        bytePos = pos + 0x4;
        int result = ((arr[pos]) << 0x18);
        result |= (0xff & arr[pos + 0x1]) << 0x10;
        result |= (0xff & arr[pos + 0x2]) << 0x8;
        result |= 0xff & arr[pos + 0x3];
        return result;
    }
    
    public int[] readIntArray() {
        int len = readVarCount();
        if (len == 0) {
            return EMPTY_INTS;
        } else {
            int pos = bytePos;
            byte[] arr = data;
            bytePos = pos + len * 0x4;
            int[] tmp = new int[len];
            for (int i = 0; i < len; i = i + 0x1) {
                int offset = pos + i * 0x4;
                int prod = (arr[offset]) << 0x18 | (0xff & arr[offset + 0x1]) << 0x10 | (0xff & arr[offset + 0x2]) << 0x8 | 0xff & arr[pos + i * 0x4 + 0x3];
                tmp[i] = prod;
            }
            return tmp;
        }
    }
    
    // Two bytes hold 15 bits; if the sign bit is set, a third byte adds the high bits.
    public int readVarCount() {
        int pos = bytePos;
        byte[] arr = data;
        int result = (arr[pos]) << 0x8;
        result |= 0xff & arr[pos + 0x1];
        // isLong is -1 when the first byte's top bit is set and 0 otherwise; it picks the third
        // byte or masks it to zero. Example: bytes 80 05 02 give 5 | 2<<15 = 65541 and consume
        // three bytes, while bytes 01 02 give 258 and consume two.
        int isLong = result >> 0x1f;
        result = result & 0x7fff | ((0xff & arr[pos + (isLong & 0x1) + 0x1]) & (0xff & isLong)) << 0xf;
        bytePos = pos + (isLong & 0x1) + 0x2;
        return result;
    }
    
    public int readIndex() {
        int pos = bytePos;
        bytePos = pos + 0x2;
        // Signed: a first byte of 0x80 or more yields a negative value, which readEntry then
        // masks.
        int tmp = (data[pos]) << 0x8;
        tmp |= 0xff & data[pos + 0x1];
        return tmp;
    }
    
    /**
     * Reads count big-endian shorts with no length prefix; the caller supplies count and the
     * destination range.
     */
    public void readShortsInto(short[] arr, int offset, int count) {
        int pos = bytePos;
        byte[] src = data;
        bytePos = pos + count * 0x2;
        for (int i = 0; i < count; i = i + 0x1) {
            int bytePos = pos + i * 0x2;
            int oldSz = (src[bytePos]) << 0x8;
            oldSz |= 0xff & src[bytePos + 0x1];
            arr[offset + i] = ((short) oldSz);
        }
    }
    
    public short[] readShortArray() {
        int size = readVarCount();
        if (size == 0) {
            return EMPTY_SHORTS;
        } else {
            int pos = bytePos;
            byte[] arr = data;
            bytePos = pos + size * 0x2;
            short[] tmp = new short[size];
            for (int i = 0; i < size; i = i + 0x1) {
                int pos2 = pos + i * 0x2;
                int oldSz = (arr[pos2]) << 0x8;
                oldSz |= 0xff & arr[pos2 + 0x1];
                tmp[i] = ((short) oldSz);
            }
            return tmp;
        }
    }
    
    public String readString() {
        int size = readUnsignedShort();
        if (size == 0) {
            return "";
        } else {
            int pos = bytePos;
            byte[] arr = data;
            bytePos = pos + size;
            final char[] nwCh = new char[size];
            for (int i = 0; i < size; i = i + 0x1) {
                // Each byte maps to the char with the same value from 0 to 255, so only
                // single-byte text is decoded.
                nwCh[i] = ((char) (0xff & arr[pos + i]));
            }
            return new String(nwCh, 0, nwCh.length);
        }
    }
    
    public String[] readStringArray() {
        // The element count is an unsigned short here, not a variable count as for int and short
        // arrays.
        int sz = readUnsignedShort();
        if (sz == 0)
            return EMPTY_STRINGS;
        String[] tmp = new String[sz];
        for (int i = 0x0; i < sz; i++) {
            tmp[i] = readString();
        }
        return tmp;
    }
    
    public int readUnsignedByte() {
        return data[bytePos++] & 0xff;
    }
    
    public int readUnsignedShort() {
        int pos = bytePos;
        bytePos = pos + 0x2;
        int tmp = (data[pos] & 0xff) << 0x8;
        tmp |= 0xff & data[pos + 0x1];
        return tmp;
    }
}
