/*
 * Keeps one encrypted, checksummed save record per integer type, stored in a file named after the
 * type. prepareBuffer resets the shared buffer, reserves an 8-byte header and writes a leading 7;
 * the caller then appends its payload, and saveRecord fills in the header, encrypts the whole
 * array in place, and writes it only when its hash differs from the last one saved or loaded.
 * loadRecord reads the file back, decrypts it into the same data array, and checks the header
 * before returning the buffer. Since both operations share one array, a load between prepareBuffer
 * and saveRecord overwrites the pending record. The cipher key is an MD5 of a fixed string joined
 * with the device id.
 */
package game;

import app.core.DataBuffer;
import app.core.StringUtils;
import app.logging.ParcelCodec;
import crypto.BlockCipher;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import mojo.Platform;
import util.ByteArrayUtil;

public final class RecordStore {

    /**
     * Holds -1 until loadRecord passes every check, then the byte right after the header, which
     * prepareBuffer writes as 7.
     */
    public int checksum;

    public BlockCipher cipher;

    public DataBuffer buffer;

    /**
     * The array behind buffer; saving encrypts it in place and loading decrypts into it, so its
     * length caps the record size.
     */
    public byte[] data;

    public RecordStore() {
        byte[] key = StringUtils.encodeUtf8("SAVE_KEY_SALT" + Platform.udid);
        byte[] keyHash = Platform.md5(key, key.length);
        cipher = new BlockCipher(keyHash);
        buffer = new DataBuffer(1024);
        data = buffer.buffer;
    }

    /**
     * Must come before the payload writes and saveRecord, which reads the final position as the
     * record length; throws when the array is shorter than the 8 header bytes.
     */
    public final DataBuffer prepareBuffer() {
        DataBuffer buffer = this.buffer;
        byte[] data = this.data;
        int size = data.length;
        buffer.buffer = data;
        int pos = 0;
        buffer.position = pos;
        buffer.limit = pos + size;
        int offset = pos + 8;
        if (offset > buffer.limit) {
            throw new RuntimeException();
        }
        buffer.position = offset;
        buffer.writeByte(7);
        return this.buffer;
    }

    /**
     * Returns false when the record could not be written; an unchanged record counts as written.
     */
    public final boolean saveRecord(int type) {

        // The position after the payload is the record length, header included. Example: a 20-byte
        // payload ends at 29 (8 header bytes, the leading byte, 20 more), stored as length 29 with
        // a CRC over 21 bytes.
        int minSize = buffer.position;

        int dataSize = minSize - 8;
        int crc = ParcelCodec.crc32(data, dataSize);
        DataBuffer buffer = this.buffer;
        int size = buffer.buffer.length;
        buffer.position = 0;
        buffer.limit = size;
        // Header: marker 64206, then record length, then CRC, the same fields loadRecord checks in
        // that order.
        buffer.writeShort(64206);
        DataBuffer buffer2 = this.buffer;
        buffer2.writeShort(minSize);
        buffer2.writeInt(crc);
        BlockCipher cipher = this.cipher;
        byte[] data = this.data;
        byte[] output = this.data;
        int length = data.length;

        // Encrypts the whole array, not just the record length, in 8-byte blocks with output over
        // input, so afterwards the buffer no longer holds plaintext.
        int blocks = length / 8;
        int srcOffset = 0;
        int dstOffset = 0;
        for (int i = 0; i < blocks; i++) {
            cipher.encryptBlock(data, srcOffset, output, dstOffset);
            srcOffset += 8;
            dstOffset += 8;
        }
        int remainder = length % 8;
        if (remainder > 0) {
            byte[] temp = cipher.scratch;
            System.arraycopy(data, srcOffset, temp, 0, remainder);
            for (int padding = remainder; padding < 8; padding++) {
                temp[padding] = 0;
            }
            cipher.encryptBlock(temp, 0, output, dstOffset);
        }
        byte[] dataCopy = this.data;
        int dataLength = dataCopy.length;
        Integer key = new Integer(type);
        HashMap cache = Platform.fileHashes;
        byte[] cached = (byte[]) cache.get(key);
        // Writes only when no hash is cached for this type or the cached MD5 differs from the
        // encrypted bytes; loadRecord also fills this cache with hashes of the files it reads.
        boolean dirty = cached == null ? true : !ByteArrayUtil.sameBytes(cached, Platform.md5(dataCopy, dataLength));
        if (dirty) {
            byte[] hash = Platform.md5(dataCopy, dataLength);
            String fileName = String.valueOf(type);
            String tempName = fileName + ".tmp";
            boolean written = false;
            FileOutputStream fos = null;
            // Writing to a temp file first leaves the previous record intact if the write fails.
            try {
                fos = Platform.context.openFileOutput(tempName, 0);
                fos.write(dataCopy, 0, dataLength);
                fos.close();
                written = true;
            } catch (Exception err) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (written) {
                File targetFile = Platform.context.getFileStreamPath(fileName);
                File tempFile = Platform.context.getFileStreamPath(tempName);
                Object lock = Platform.fileLock;
                synchronized (lock) {
                    // When the rename fails, the target is deleted and the rename is tried once
                    // more; both steps run under fileLock, which loadRecord also holds while
                    // reading.
                    if (!tempFile.renameTo(targetFile)) {
                        targetFile.delete();
                        tempFile.renameTo(targetFile);
                    }
                }
                // Cached only once written, so a failed write is tried again by the next save.
                cache.put(new Integer(type), hash);
            }
            return written;
        }
        return true;
    }

    /**
     * Returns null when the file is missing or unreadable, shorter than 8 bytes, larger than data,
     * or fails the marker, length or CRC check; checksum stays -1 on each of these paths.
     */
    public final DataBuffer loadRecord(int type) {
        this.checksum = -1;

        int length = 0;
        byte[] dest = null;
        try {
            String fileName = String.valueOf(type);
            File file = Platform.context.getFileStreamPath(fileName);
            boolean exists = file.exists();
            if (exists) {
                Object lock = Platform.fileLock;
                synchronized (lock) {
                    FileInputStream fis = Platform.context.openFileInput(fileName);
                    // Reads until the file's length is filled or the stream ends; a short read
                    // leaves zero bytes at the end of dest.
                    length = (int) file.length();
                    dest = new byte[length];
                    int offset = 0;
                    int remaining = length;
                    while (remaining > 0) {
                        int read = fis.read(dest, offset, remaining);
                        if (read == -1) {
                            break;
                        }
                        remaining -= read;
                        offset += read;
                    }
                    // Hashes the raw file bytes, so a later save of identical encrypted content
                    // skips the write.
                    byte[] hash = Platform.md5(dest, length);
                    Platform.fileHashes.put(new Integer(type), hash);
                    fis.close();
                }
            }
        } catch (Exception err) {
            dest = null;
        }

        byte[] source = dest;
        if (source == null) {
            return null;
        }

        length = source.length;
        if (length < 8) {
            return null;
        }
        byte[] bufferData = this.data;

        int bufferSize = bufferData.length;
        if (length > bufferSize) {
            return null;
        }

        BlockCipher cipher = this.cipher;
        int blocks = length / 8;
        int srcOffset = 0;
        int dstOffset = 0;
        for (int i = 0; i < blocks; i++) {
            // Reading 64-bit block as two 32-bit ints
            int a = (source[srcOffset + 0] & 0xff) << 24 | (source[srcOffset + 1] & 0xff) << 16 | (source[srcOffset + 2] & 0xff) << 8 | source[srcOffset + 3] & 0xff;
            int b = (source[srcOffset + 4] & 0xff) << 24 | (source[srcOffset + 5] & 0xff) << 16 | (source[srcOffset + 6] & 0xff) << 8 | source[srcOffset + 7] & 0xff;

            // Four extra rounds when the key schedule uses 16 rounds
            if (cipher.rounds == 16) {
                int v2 = a ^ BlockCipher.roundF1(b, cipher.km16, cipher.kr16);
                int v1 = b ^ BlockCipher.roundF3(v2, cipher.km15, cipher.kr15);
                a = v2 ^ BlockCipher.roundF2(v1, cipher.km14, cipher.kr14);
                b = v1 ^ BlockCipher.roundF1(a, cipher.km13, cipher.kr13);
            }

            // The other twelve rounds run from key 12 down to 1, each XORing one half with a round
            // function of the other, and each block is written back as two big-endian ints.
            int r12 = a ^ BlockCipher.roundF3(b, cipher.km12, cipher.kr12);
            int r11 = b ^ BlockCipher.roundF2(r12, cipher.km11, cipher.kr11);
            int r10 = r12 ^ BlockCipher.roundF1(r11, cipher.km10, cipher.kr10);
            int r9 = r11 ^ BlockCipher.roundF3(r10, cipher.km9, cipher.kr9);
            int r8 = r10 ^ BlockCipher.roundF2(r9, cipher.km8, cipher.kr8);
            int r7 = r9 ^ BlockCipher.roundF1(r8, cipher.km7, cipher.kr7);
            int r6 = r8 ^ BlockCipher.roundF3(r7, cipher.km6, cipher.kr6);
            int r5 = r7 ^ BlockCipher.roundF2(r6, cipher.km5, cipher.kr5);
            int r4 = r6 ^ BlockCipher.roundF1(r5, cipher.km4, cipher.kr4);
            int r3 = r5 ^ BlockCipher.roundF3(r4, cipher.km3, cipher.kr3);
            int r2 = r4 ^ BlockCipher.roundF2(r3, cipher.km2, cipher.kr2);
            int r1 = r3 ^ BlockCipher.roundF1(r2, cipher.km1, cipher.kr1);

            bufferData[dstOffset++] = (byte) (r1 >>> 24);
            bufferData[dstOffset++] = (byte) (r1 >>> 16);
            bufferData[dstOffset++] = (byte) (r1 >>> 8);
            bufferData[dstOffset++] = (byte) r1;
            bufferData[dstOffset++] = (byte) (r2 >>> 24);
            bufferData[dstOffset++] = (byte) (r2 >>> 16);
            bufferData[dstOffset++] = (byte) (r2 >>> 8);
            bufferData[dstOffset++] = (byte) r2;

            srcOffset += 8;
        }

        DataBuffer buffer = this.buffer;
        buffer.buffer = this.data;
        int startPos = 0;
        buffer.position = startPos;
        buffer.limit = length + startPos;
        // Reads the header from the start of the decrypted data; a file encrypted under another
        // key fails here.
        int marker = buffer.readShort() & 65535;
        if (marker != 64206) {
            return null;
        }
        int expectedLen = 65535 & this.buffer.readShort();
        // A stored length larger than the file rejects the record; a smaller one passes, since
        // saving writes the whole array.
        if (length < expectedLen) {
            return null;
        }
        int crc = ParcelCodec.crc32(this.data, expectedLen - 8);
        int expectedCrc = this.buffer.readInt();
        if (crc != expectedCrc) {
            return null;
        }
        // Leaves the buffer positioned after this byte, at the start of the payload.
        this.checksum = this.buffer.readByte() & 255;
        return this.buffer;
    }
}
