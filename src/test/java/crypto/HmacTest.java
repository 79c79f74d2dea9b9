/*
 * Compares the Hmac built on Sha256Digest with the JDK's HmacSHA256 for two keys and two messages,
 * and compares Sha256Digest with the JDK's SHA-256 over a very long input.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** The digest and HMAC that sign cloud requests, against the JDK's. */
public class HmacTest {
    @Test
    public void hmacSha256MatchesTheStandardOneForShortAndLongKeysAndReuse() throws Exception {
        // The second key is 100 bytes long, more than the 64-byte block, so the key path for long
        // keys is exercised alongside the short one.
        for (byte[] key : new byte[][] {"udid-1234".getBytes(), new byte[100]}) {
            Hmac hmac = new Hmac(new Sha256Digest(), key);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // One Hmac serves both messages, so each doFinal must leave it ready for the next
            // message under the same key.
            for (String message : new String[] {"sc=abc", "a longer message that spans more than one sixty-four byte block of input"}) {
                byte[] data = message.getBytes();
                byte[] out = new byte[32];
                hmac.update(data, data.length);
                hmac.doFinal(out);
                assertArrayEquals(mac.doFinal(data), out);
            }
        }
    }

    @Test
    public void sha256OfAMessageOf256MiBAndMore() throws Exception {
        Sha256Digest digest = new Sha256Digest();
        MessageDigest standard = MessageDigest.getInstance("SHA-256");
        byte[] chunk = new byte[1 << 20];
        // 257 chunks of 1 MiB make 257 MiB, just past 256 MiB, where a message length counted in
        // bits no longer fits a signed 32-bit int.
        for (int i = 0; i < 257; i++) {
            // Each pass changes one more byte, so no two chunks are alike.
            chunk[i] = (byte) i;
            digest.update(chunk, chunk.length);
            standard.update(chunk);
        }
        byte[] out = new byte[32];
        digest.finish(out);
        assertArrayEquals(standard.digest(), out);
    }
}
