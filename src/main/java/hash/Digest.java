/*
 * Base digest type whose methods do nothing and are overridden by subclasses. update(byte[])
 * forwards the whole array to update(byte[], int), so it covers both forms. getDigestLength
 * returns 0 here.
 */
package hash;

/**
 * Base of the message digests, the HMAC and the signature verifier. Subclasses pass kind 4 for a
 * plain digest and 5 for a keyed digest or verifier; nothing reads it.
 */
public class Digest
{
   public Digest(int kind)
   {
   }

   public void update(byte[] byteArr, int n)
   {
   }

   public final void update(byte[] byteArr)
   {
      update(byteArr, byteArr.length);
   }

   public void finish(byte[] output)
   {
   }

   public void reset()
   {
   }

   public int getDigestLength()
   {
      return 0;
   }
}
