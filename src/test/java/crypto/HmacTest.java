package crypto;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** The digest and HMAC that sign cloud requests, against the JDK's. */
public class HmacTest {
    @Test
    public void hmacSha256MatchesTheStandardOneForShortAndLongKeysAndReuse() throws Exception {
        for (byte[] key : new byte[][] {"udid-1234".getBytes(), new byte[100]}) {
            Hmac hmac = new Hmac(new Sha256Digest(), key);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (String message : new String[] {"sc=abc", "a longer message that spans more than one sixty-four byte block of input"}) {
                byte[] data = message.getBytes();
                byte[] out = new byte[32];
                hmac.update(data, data.length);
                hmac.doFinal(out);
                assertArrayEquals(mac.doFinal(data), out);
            }
        }
    }
}
