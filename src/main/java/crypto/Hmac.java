/*
 * Computes an HMAC over a SHA-256 digest. The constructor builds inner and outer 64-byte pads from
 * the key and primes the digest with the inner pad. update streams message bytes into that inner
 * hash. doFinal closes it, hashes the outer pad plus the inner result, writes the 32-byte tag and
 * re-primes the digest for the next message.
 */
package crypto;

import hash.Digest;

final public class Hmac extends Digest
{
   public byte[] innerPad;
   public byte[] outerPad;
   public byte[] keyBuffer;
   public Digest digest;

   public Hmac(Sha256Digest digest, byte[] key)
   {
      super(5);
      this.digest = digest;
      // Sized to the 32-byte SHA-256 output. It holds the hashed long key, then serves as scratch
      // for both hash results in doFinal.
      this.keyBuffer = new byte[32];
      byte[] keyBlock = key;
      // A key of 64 bytes or less is used as is; the fresh pad arrays leave the remaining bytes
      // zero.
      if (key.length > 64)
      {
         // keys longer than a block are hashed first
         digest.reset();
         digest.update(key);
         digest.finish(this.keyBuffer);
         keyBlock = this.keyBuffer;
      }
      innerPad = new byte[64];
      outerPad = new byte[64];
      System.arraycopy(keyBlock, 0, innerPad, 0, keyBlock.length);
      System.arraycopy(keyBlock, 0, outerPad, 0, keyBlock.length);
      for (int i = 0; i < 64; ++i)
      {
         // XOR with HMAC's inner (0x36) and outer (0x5C) pad bytes across all 64 positions,
         // covering the zero padding as well.
         innerPad[i] = (byte) (innerPad[i] ^ 54);
         outerPad[i] = (byte) (outerPad[i] ^ 92);
      }
      this.reset();
   }

   public final void doFinal(byte[] byteArr)
   {
      // The inner hash overwrites keyBuffer; the hashed key is no longer needed once the pads
      // exist.
      digest.finish(keyBuffer);
      digest.update(outerPad);
      digest.update(keyBuffer);
      digest.finish(keyBuffer);
      System.arraycopy(keyBuffer, 0, byteArr, 0, keyBuffer.length);
      reset();
   }

   @Override
   public final void reset()
   {
      digest.reset();
      digest.update(innerPad);
   }

   @Override
   public final void update(byte[] byteArr, int n)
   {
      digest.update(byteArr, n);
   }

   public final int getOutputLength()
   {
      return digest.getDigestLength();
   }
}
