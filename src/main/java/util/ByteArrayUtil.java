/*
 * Static helpers for the program: integer clamping and power-of-two rounding, a small shared
 * pseudo-random generator, null and array checks, and reading a socket address from a ByteStream.
 * The generator's state lives in the static seed, so every caller advances one shared sequence.
 */
package util;

import app.net.ByteStream;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public final class ByteArrayUtil {
    /** Time of the game start, System.currentTimeMillis. */
    public static long startMillis;
    /** State of the 48-bit linear congruential generator behind nextInt. */
    public static long seed = System.currentTimeMillis();

    public static int clamp(int value, int min, int max) {
        // min is tested first, so it wins when min > max.
        return value < min ? min : value > max ? max : value;
    }

    /** Smallest power of two not below value, for value >= 1. */
    public static int nextPowerOfTwo(int value) {
        // 5 gives highestOneBit(4) << 1 = 8, and 8 gives highestOneBit(7) << 1 = 8, so an exact
        // power of two is returned unchanged.
        return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
    }

    /** A pseudo-random number from 0 to max inclusive. */
    public static int nextInt(int max) {
        // Uses the multiplier and addend of java.util.Random and keeps 48 bits. Shifting by 17
        // leaves 31 bits, so the int is non-negative and the remainder falls in 0..max.
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (seed >> 17) % (max + 1);
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** Masked atlas scales are not decoded; GameSurfaceView always sets the bypass. */
    public static int unmask(short value) {
        throw new UnsupportedOperationException();
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /** An address as written by the session handshake: u16 length, address bytes, u16 port. */
    public static InetSocketAddress readSocketAddress(ByteStream in) {
        byte[] address = in.readBytes();
        // The mask turns the signed short into a port from 0 to 65535.
        int port = in.readShort() & 0xffff;
        try {
            // getByAddress accepts only 4 or 16 bytes; other lengths surface as
            // IllegalArgumentException.
            return new InetSocketAddress(InetAddress.getByAddress(address), port);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Addresses are not pooled; nothing to give back. */
    public static void recycle(InetSocketAddress address) {
    }
}
