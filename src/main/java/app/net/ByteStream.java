package app.net;

public final class ByteStream
{
    public byte[] data;
    public int readPos;
    public int limit;
    public static final byte[] EMPTY_BYTES;
    
    public final void clear() {
        this.readPos = 0;
        this.limit = this.data.length;
    }
    
    public final void flip() {
        this.limit = this.readPos;
        this.readPos = 0;
    }
    
    public final int readByte() {
        final int readPos = this.readPos;
        if (readPos + 1 > this.limit) {
            throw new RuntimeException();
        }
        final byte[] data = this.data;
        this.readPos = readPos + 1;
        return data[readPos];
    }
    
    public final int readInt() {
        final int readPos = this.readPos;
        if (readPos + 4 > this.limit) {
            throw new RuntimeException();
        }
        this.readPos = readPos + 4;
        final byte[] data = this.data;
        return data[readPos + 0] << 24 | (data[readPos + 1] & 0xFF) << 16 | (data[readPos + 2] & 0xFF) << 8 | (data[readPos + 3] & 0xFF) << 0;
    }
    
    public final long readLong() {
        final int readPos = this.readPos;
        if (readPos + 8 > this.limit) {
            throw new RuntimeException();
        }
        this.readPos = readPos + 8;
        final byte[] data = this.data;
        return (long)(data[readPos + 0] & 0xFF) << 56 | (long)(data[readPos + 1] & 0xFF) << 48 | (long)(data[readPos + 2] & 0xFF) << 40 | (long)(data[readPos + 3] & 0xFF) << 32 | (long)(data[readPos + 4] & 0xFF) << 24 | (long)(data[readPos + 5] & 0xFF) << 16 | (long)(data[readPos + 6] & 0xFF) << 8 | (long)(data[readPos + 7] & 0xFF) << 0;
    }
    
    public final int readShort() {
        final int readPos = this.readPos;
        if (readPos + 2 > this.limit) {
            throw new RuntimeException();
        }
        this.readPos = readPos + 2;
        final byte[] data = this.data;
        return data[readPos] << 8 | (data[readPos + 1] & 0xFF);
    }
    
    public final byte[] readBytes() {
        final int n;
        if ((n = this.readShort() & 0xFFFF) == 0) {
            return ByteStream.EMPTY_BYTES;
        }
        final byte[] array = new byte[n];
        final int end = n + 0;
        if ((n | 0 | end | n - end) < 0) {
            throw new RuntimeException();
        }
        final int readPos = this.readPos;
        if (readPos + n > this.limit) {
            throw new RuntimeException();
        }
        final byte[] data = this.data;
        System.arraycopy(data, readPos, array, 0, n);
        this.readPos += n;
        return array;
    }
    
    public final void writeByte(final int n) {
        final int n2 = this.readPos;
        if (n2 >= this.limit) {
            throw new RuntimeException();
        }
        final byte[] data = this.data;
        this.readPos = n2 + 1;
        data[n2] = (byte)n;
    }
    
    public final void writeInt(final int n) {
        final int readPos = this.readPos;
        if (readPos + 4 > this.limit) {
            throw new RuntimeException();
        }
        this.readPos = readPos + 4;
        final byte[] data = this.data;
        data[readPos + 0] = (byte)(n >> 24 & 0xFF);
        data[readPos + 1] = (byte)(n >> 16 & 0xFF);
        data[readPos + 2] = (byte)(n >> 8 & 0xFF);
        data[readPos + 3] = (byte)(n >> 0 & 0xFF);
    }
    
    public final void writeLong(final long n) {
        final int readPos = this.readPos;
        if (readPos + 8 > this.limit) {
            throw new RuntimeException();
        }
        this.readPos = readPos + 8;
        final byte[] data = this.data;
        data[readPos + 0] = (byte)(n >> 56 & 0xFFL);
        data[readPos + 1] = (byte)(n >> 48 & 0xFFL);
        data[readPos + 2] = (byte)(n >> 40 & 0xFFL);
        data[readPos + 3] = (byte)(n >> 32 & 0xFFL);
        data[readPos + 4] = (byte)(n >> 24 & 0xFFL);
        data[readPos + 5] = (byte)(n >> 16 & 0xFFL);
        data[readPos + 6] = (byte)(n >> 8 & 0xFFL);
        data[readPos + 7] = (byte)(n >> 0 & 0xFFL);
    }
    
    public final void writeShort(final int n) {
        final int readPos = this.readPos;
        if (readPos + 2 > this.limit) {
            throw new RuntimeException();
        }
        this.readPos = readPos + 2;
        final byte[] data = this.data;
        data[readPos + 0] = (byte)(n >> 8 & 0xFF);
        data[readPos + 1] = (byte)(n >> 0 & 0xFF);
    }
    
    public final void writeBytes(final byte[] array) {
        this.writeShort(array.length);
        final int length = array.length;
        final int end = length + 0;
        if ((array.length - end | (length | 0 | end)) < 0) {
            throw new RuntimeException();
        }
        final int readPos = this.readPos;
        if (readPos + length > this.limit) {
            throw new RuntimeException();
        }
        final byte[] data = this.data;
        System.arraycopy(array, 0, data, readPos, length);
        this.readPos += length;
    }
    
    // Writes the string as a length-prefixed modified UTF-8 sequence.
    public final void writeString(final String s) {
        if (s == null) {
            this.writeShort(0);
            return;
        }
        final int length = s.length();
        int i = 0;
        int n = 0;
        while (i < length) {
            final char char1;
            if ((char1 = s.charAt(i)) >= '\u0001' && char1 <= '\u007f') {
                ++n;
            }
            else if (char1 == '\0' || (char1 >= '\u0080' && char1 <= '\u07ff')) {
                n += 2;
            }
            else {
                n += 3;
            }
            if (n > 65535) {
                throw new RuntimeException();
            }
            ++i;
        }
        if (this.readPos + 2 + n > this.limit) {
            throw new RuntimeException();
        }
        this.writeShort(n);
        int n2 = this.readPos;
        final byte[] data = this.data;
        for (int j = 0; j < length; ++j) {
            final char char2;
            if ((char2 = s.charAt(j)) >= '\u0001' && char2 <= '\u007f') {
                data[n2++] = (byte)char2;
            }
            else if (char2 == '\0' || (char2 >= '\u0080' && char2 <= '\u07ff')) {
                data[n2++] = (byte)(0xC0 | (char2 >> 6 & 0x1F));
                data[n2++] = (byte)(0x80 | (char2 & '?'));
            }
            else {
                data[n2++] = (byte)(0xE0 | (char2 >> 12 & 0xF));
                data[n2++] = (byte)(0x80 | (char2 >> 6 & 0x3F));
                data[n2++] = (byte)(0x80 | (char2 & '?'));
            }
        }
        this.readPos = n2;
    }
    
    public ByteStream() {
    }
    
    public ByteStream(final int n) {
        this.data = new byte[256];
        this.limit = 256;
    }
    
    static {
        EMPTY_BYTES = new byte[0];
    }
}
