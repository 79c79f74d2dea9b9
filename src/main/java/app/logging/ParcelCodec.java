/*
 * Stateless helpers plus two static caches, a lazily built CRC table and a locale string. The
 * fixed-point methods treat an int as 16.16, so 65536 is 1.0.
 */
package app.logging;

/**
 * CRC-32 over file payloads, the cached locale name, and 16.16 fixed-point maths.
 */
public final class ParcelCodec {
    /** Locale name matched by FontCatalog and sent by CloudClient. */
    public static String cachedName;
    private static int[] crcTable;

    /** The reflected CRC-32 table (polynomial 0xEDB88320). */
    public static int[] getCrcTable() {
        int[] table = crcTable;
        // The table is built on first use and kept. For n = 1 the eight shift steps give
        // 0x77073096.
        if (table == null) {
            table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        return table;
    }

    /** Standard CRC-32 of buf[8 .. 8+length), the payload after an 8-byte header. */
    public static int crc32(byte[] buf, int length) {
        int[] table = getCrcTable();
        // The checksum starts from all ones and is inverted at the end: bytes 8..16 holding
        // "123456789" with length 9 give 0xCBF43926.
        int c = -1;
        for (int i = 8; i < 8 + length; i++) {
            c = table[(c ^ buf[i]) & 0xff] ^ c >>> 8;
        }
        return ~c;
    }

    /** The decimal number in s[start, end), or -1 if that range is empty or holds a non-digit. */
    public static int parseDigits(String s, int start, int end) {
        if (start >= end) {
            return -1;
        }
        int value = 0;
        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') {
                return -1;
            }
            // "a12b" over 1..3 gives 12. More than nine digits can pass Integer.MAX_VALUE and
            // wrap.
            value = value * 10 + ch - '0';
        }
        return value;
    }

    public static int mulFixed(int a, int b) {
        // The operands are widened to long so the product keeps its high bits: 1.5 (98304) times
        // 2.0 (131072) gives 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    public static int divFixed(int a, int b) {
        // A b of 0 throws ArithmeticException; 3.0 / 2.0 gives 98304, which is 1.5.
        return (int) (((long) a << 16) / b);
    }

    public static int roundFixed(int value) {
        // Adds a half and clears the fraction, so halves round up: 1.5 gives 2.0, 1.25 gives 1.0
        // and -1.5 gives -1.0.
        return value + 0x8000 & 0xffff0000;
    }

    public static int ceilFixed(int value) {
        // 1.25 gives 2.0; whole values stay as they are.
        return value + 0xffff & 0xffff0000;
    }

    /** 16.16 degrees to 16.16 radians. */
    public static int degreesToRadians(int degrees) {
        return (int) Math.round(degrees * (Math.PI / 180));
    }

    /** Sine of a 16.16 angle in radians; callers get the cosine as sinFixed(pi/2 - a). */
    public static int sinFixed(int angle) {
        return (int) Math.round(Math.sin(angle / 65536.0) * 65536);
    }

    /** Angle of (x, y) in 16.16 radians. */
    public static int atan2Fixed(int y, int x) {
        return (int) Math.round(Math.atan2(y, x) * 65536);
    }

    public static int hypotFixed(int dx, int dy) {
        return (int) Math.round(Math.hypot(dx, dy));
    }
}
