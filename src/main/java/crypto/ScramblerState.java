/*
 * A seeded Random fills a 64-byte pool at construction and on each copyState, which also resets
 * counter to 0; equal seeds give equal bytes.
 */
package crypto;

import java.util.Random;

/**
 * Random bytes for request nonces. buffer is a pool read from index counter on; copyState() refills
 * it. table is the caller's 8-byte output scratch.
 */
final public class ScramblerState
{
   public Object table;
   public Object buffer;
   public int counter;
   public Random random;

   public ScramblerState(long seed)
   {
      random = new Random(seed);
      table = new byte[8];
      buffer = new byte[64];
      // Called last, since it needs random and buffer to be set already.
      copyState();
   }

   public final void copyState()
   {
      random.nextBytes((byte[]) buffer);
      counter = 0;
   }
}
