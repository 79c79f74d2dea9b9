/*
 * Feeds DataReader hand-made byte arrays and checks each reader method's result and byte position
 * against bytes decoded by hand. ParcelCodec.crc32 is compared with java.util.zip.CRC32 over the
 * same range.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.logging.ParcelCodec;
import java.util.zip.CRC32;
import org.junit.Test;

/** The data formats every asset reader rests on, and the CRC that guards "mf" and the saves. */
public class DataReaderTest {
    private static DataReader reader(int... bytes) {
        byte[] b = new byte[bytes.length];
        // The cast keeps the low 8 bits, so values such as 0xFF can be written as plain ints.
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new DataReader(b, 0, b.length);
    }

    @Test
    public void varCountsTakeTwoBytesOrThreeWithTheHighBitSet() {
        // 00 05 has the high bit clear and reads as 5 in two bytes; 80 01 02 has it set and takes
        // three bytes. The final bytePos of 5 confirms 2 + 3 bytes were read.
        DataReader r = reader(0x00, 0x05, 0x80, 0x01, 0x02);
        assertEquals(5, r.readVarCount());
        assertEquals(1 | 2 << 15, r.readVarCount());
        assertEquals(5, r.bytePos);
    }

    @Test
    public void numbersAreBigEndianAndSigned() {
        // FF FF reads as index -1, then 80 00 00 01 as a signed big-endian int, then FF as byte
        // -1.
        DataReader r = reader(0xFF, 0xFF, 0x80, 0x00, 0x00, 0x01, 0xFF);
        assertEquals(-1, r.readIndex());
        assertEquals(0x80000001, r.readInt());
        assertEquals(-1, r.readByte());
    }

    @Test
    public void bitsAreReadLowFirstAcrossWords() {
        DataReader r = reader();
        // The low bits of 0xA0000005 are 101. readBit takes bit 0 (1), and readBits(2) takes bits
        // 1 and 2 low-first: 0 + 1*2 = 2.
        r.bitWords = new int[] {0xA0000005, 0x3};
        assertEquals(true, r.readBit());
        assertEquals(2, r.readBits(2));
        r.bitPosition = 28;
        // From bit 28, the top four bits of the first word (0xA) become the low nibble and the low
        // four bits of the next word (0x3) the high nibble, giving 0x3A.
        assertEquals(0x3A, r.readBits(8));
    }

    @Test
    public void intArraysAndStringsCarryTheirLength() {
        // A count of 2, then 7 and FFFFFFFE (-2), then a string length of 2 followed by 'h' and
        // 'i'.
        DataReader r = reader(0x00, 0x02, 0, 0, 0, 7, 0xFF, 0xFF, 0xFF, 0xFE, 0x00, 0x02, 'h', 'i');
        assertArrayEquals(new int[] {7, -2}, r.readIntArray());
        assertEquals("hi", r.readString());
    }

    @Test
    public void crcCoversTheBytesAfterTheEightByteHeader() {
        // "headerXX" fills the 8-byte header; the second argument to crc32 is the payload length.
        byte[] data = "headerXXpayload bytes".getBytes();
        CRC32 crc = new CRC32();
        crc.update(data, 8, data.length - 8);
        assertEquals((int) crc.getValue(), ParcelCodec.crc32(data, data.length - 8));
        // Flipping byte 3, inside the header, leaves the CRC unchanged, while flipping byte 9,
        // inside the payload, changes it.
        data[3] ^= 1;
        assertEquals((int) crc.getValue(), ParcelCodec.crc32(data, data.length - 8));
        data[9] ^= 1;
        assertEquals(false, (int) crc.getValue() == ParcelCodec.crc32(data, data.length - 8));
    }
}
