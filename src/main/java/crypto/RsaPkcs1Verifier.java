/*
 * Verifies an RSA PKCS#1 v1.5 signature over data streamed in through update into a SHA-256
 * digest. verify finishes that hash and recovers the message as signature^exponent mod modulus,
 * padded to the modulus length. It then rebuilds the expected 00 01 FF..FF 00 prefix-plus-hash
 * block and compares the two byte for byte. Any failure inside the computation yields false rather
 * than an exception.
 */
package crypto;

import java.math.BigInteger;

import hash.Digest;

import util.ByteArrayUtil;

final public class RsaPkcs1Verifier extends Digest
{
   /**
    * 19 fixed bytes written between the 00 separator and the 32-byte hash in the expected block.
    */
   public static final byte[] DIGEST_INFO_PREFIX =
   {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
   public byte[] digestInfoPrefix;
   public Digest digest;
   public RsaPublicKey publicKey;


   public RsaPkcs1Verifier(Sha256Digest digest, RsaPublicKey publicKey)
   {
      super(5);
      this.digest = digest;
      this.digestInfoPrefix = DIGEST_INFO_PREFIX;
      this.publicKey = publicKey;
   }

   @Override
   public final void update(byte[] byteArr, int n)
   {
      digest.update(byteArr, n);
   }

   public final boolean verify(byte[] inputSignature)
   {
      if (publicKey == null)
      {
         // This is the only check outside the try block, so a missing key propagates as an
         // exception instead of returning false.
         throw new IllegalStateException();
      }
      // Modulus length in bytes, rounded up: a 2048-bit modulus gives 256. The signature must be
      // exactly this long.
      int n = (7 + ((BigInteger) (this.publicKey.modulus)).bitLength()) / 8;
      if (inputSignature.length != n)
      {
         return false;
      }
      try
      {
         int digLen = digest.getDigestLength();
         byte[] tmpBuf = new byte[digLen];
         // Finishing also resets the SHA-256 digest, so each verify consumes the data fed since
         // the last reset.
         digest.finish(tmpBuf);

         BigInteger pubKeyModulus = (BigInteger) publicKey.modulus;
         BigInteger pubKeyExp = (BigInteger) publicKey.exponent;

         BigInteger sigInt = new BigInteger(1, inputSignature);
         if (sigInt.compareTo(pubKeyModulus) >= 0)
         {
            // A signature not below the modulus is rejected. The throw is caught below and becomes
            // false.
            throw new IllegalStateException();
         }

         BigInteger signatureMZ = sigInt.modPow(pubKeyExp, pubKeyModulus);
         int n3 = pubKeyModulus.bitLength();
         int n4 = n3 + 7 >> 3;
         byte[] byteArr5 = signatureMZ.toByteArray();
         int byteArrLen = byteArr5.length;
         byte[] byteArr6;
         // normalise the recovered message to exactly the modulus length
         if (byteArrLen != n4)
         {
            // toByteArray adds a leading zero sign byte when the top bit is set, giving n4+1
            // bytes. A shorter result is right-aligned into a zeroed array; for example, with
            // n4=256 a 255-byte result lands at offset 1.
            if (byteArrLen == n4 + 1 && byteArr5[0] == 0)
            {
               byteArr6 = new byte[n4];
               System.arraycopy(byteArr5, 1, byteArr6, 0, n4);
               byteArr5 = byteArr6;
            }
            else
            {
               byteArr6 = new byte[n4];
               System.arraycopy(byteArr5, 0, byteArr6, n4 - byteArrLen, byteArrLen);
               byteArr5 = byteArr6;
            }
         }
         int n2 = digestInfoPrefix.length + digLen;
         // The block needs 11 bytes beyond prefix plus hash, here 19+32=51, so the key must be at
         // least 62 bytes.
         if (n < n2 + 11)
         {
            throw new IllegalArgumentException("emLen too short");
         }
         else
         {
            // expected encoding: 00 01 FF..FF 00 || DigestInfo prefix || hash
            byteArr6 = new byte[n];
            byteArr6[0] = 0;
            byteArr6[1] = 1;
            // Number of FF filler bytes. For n=256 it is 256-51-3=202, the 3 being the leading 00
            // 01 and the separating 00.
            int n5 = n - n2 - 3;
            for (int i = 0; i < n5; ++i)
            {
               byteArr6[i + 2] = -1;
            }
            byteArr6[n5 + 2] = 0;
            System.arraycopy(digestInfoPrefix, 0, byteArr6, n5 + 3, digestInfoPrefix.length);
            System.arraycopy(tmpBuf, 0, byteArr6, n5 + 3 + digestInfoPrefix.length, digLen);
            return ByteArrayUtil.sameBytes(byteArr5, byteArr6);
         }
      }
      catch (Exception exc)
      {
         return false;
      }
   }
}
