/*
 * Computes SHA-1 incrementally. update buffers partial 64-byte blocks and compresses each full
 * block into the five state words through processBlock. finish pads the tail with the bit length,
 * compresses the last one or two blocks, writes the 20-byte big-endian result and resets. A single
 * instance therefore hashes one message at a time and is ready for another after finish.
 */
package crypto;

import hash.Digest;

final public class Sha1Digest extends Digest
{
   /**
    * Bytes fed since reset. Taken mod 64 it locates the fill point in buffer, and times 8 it gives
    * the bit length written during padding.
    */
   public int byteCount;
   public int stateA;
   public int stateB;
   public int stateC;
   public int stateD;
   public int stateE;
   /**
    * Two blocks long, because padding can spill the final message into a second block.
    */
   public byte[] buffer;
   public final int[] schedule;

   public static void writeInt(byte[] output, int off, int value)
   {
      output[off++] = (byte) (value >> 24);
      output[off++] = (byte) (value >> 16);
      output[off++] = (byte) (value >> 8);
      output[off] = (byte) value;
   }

   @Override
   public final void finish(byte[] output)
   {
      // pad with 0x80 and zeros up to 56 mod 64, then append the bit length
      int pos = byteCount % 64;
      // With pos=10, 46 pad bytes plus 8 length bytes end at 64, one block. With pos=60, 60 pad
      // bytes end at 120 and the length at 128, two blocks.
      int padLength = pos < 56 ? 56 - pos : 120 - pos;
      int idx = pos + 1;
      buffer[pos] = -128;
      for (int i = 1; i < padLength; i++)
      {
         buffer[idx++] = 0;
      }

      // Widened to long before the shift, so the bit count of a large byteCount does not overflow
      // 32 bits.
      long jj = (long) byteCount << 3;
      buffer[idx++] = (byte) (jj >> 56);
      buffer[idx++] = (byte) (jj >> 48);
      buffer[idx++] = (byte) (jj >> 40);
      buffer[idx++] = (byte) (jj >> 32);
      buffer[idx++] = (byte) (jj >> 24);
      buffer[idx++] = (byte) (jj >> 16);
      buffer[idx++] = (byte) (jj >> 8);
      buffer[idx++] = (byte) jj;

      // idx ends at 64 or 128, so either one or two blocks are compressed.
      int blocks = idx / 64;
      int offset = 0;
      for (int q = 0; q < blocks; q++)
      {
         processBlock(offset, buffer);
         offset += 64;
      }

      writeInt(output, 0, stateA);
      writeInt(output, 4, stateB);
      writeInt(output, 8, stateC);
      writeInt(output, 12, stateD);
      writeInt(output, 16, stateE);

      reset();
   }

   @Override
   public final int getDigestLength()
   {
      return 20;
   }

   @Override
   public final void reset()
   {
      // SHA-1 initial chaining values; restoring them together with byteCount starts a new
      // message.
      stateA = 1732584193;
      stateB = -271733879;
      stateC = -1732584194;
      stateD = 271733878;
      stateE = -1009589776;
      byteCount = 0;
   }

   @Override
   public final void update(byte[] byteArr, int n)
   {
      // Input is always read from the start of byteArr, and n is the number of bytes to take.
      int byteArrOfs = 0;
      // b counts bytes already waiting in buffer, and c is the room left before it fills a block.
      int b = byteCount & 63;
      byteCount += n;
      int c = 64 - b;
      if (n < c)
      {
         System.arraycopy(byteArr, byteArrOfs, buffer, b, n);
         return;
      }
      // For example, with b=60 and n=100: 4 bytes complete the buffered block, 1 full block comes
      // straight from the input, and the last 32 bytes are kept at the start of buffer.
      System.arraycopy(byteArr, byteArrOfs, buffer, b, c);
      processBlock(byteArrOfs, buffer);
      byteArrOfs += c;
      n -= c;
      int blocks = n / 64;
      for (int idx2 = 0; idx2 < blocks; ++idx2)
      {
         // Full blocks are compressed directly from the caller's array without copying.
         processBlock(byteArrOfs, byteArr);
         byteArrOfs += 64;
         n -= 64;
      }
      System.arraycopy(byteArr, byteArrOfs, buffer, 0, n);
   }

   public Sha1Digest()
   {
      super(4);
      buffer = new byte[128];
      schedule = new int[80];
      this.reset();
   }

   public final void processBlock(int byteArrOfs, byte[] data)
   {
      for (int i = 0; i < 16; ++i)
      {
         // Loads a big-endian word. The first byte needs no mask because shifting by 24 drops its
         // sign-extension bits.
         schedule[i] = ((data[byteArrOfs + 0] << 24) | ((0x00FF & data[byteArrOfs + 1]) << 16) | ((0x00FF & data[byteArrOfs + 2]) << 8) | (0x00FF & data[byteArrOfs + 3]));
         byteArrOfs += 4;
      }
      for (int k = 16; k < 80; ++k)
      {
         int mixed = schedule[k - 3] ^ schedule[k - 8] ^ schedule[k - 14] ^ schedule[k - 16];
         // The expanded word is the XOR of four earlier words rotated left by 1.
         schedule[k] = (mixed >>> 31 | mixed << 1);
      }
      int a = stateA;
      int b = stateB;
      int c = stateC;
      int d = stateD;
      int e = stateE;

      int round = 0;
      for (; round < 20; ++round)
      {
         int temp = e + schedule[round] + 1518500249 + ((b & c) | (~b & d)) + ((a << 5) | (a >>> 27));
         e = d;
         d = c;
         c = (b >>> 2 | b << 30);
         b = a;
         a = temp;
      }

      for (; round < 40; ++round)
      {
         int temp = e + schedule[round] + 1859775393 + (b ^ c ^ d) + ((a << 5) | (a >>> 27));
         e = d;
         d = c;
         c = (b >>> 2 | b << 30);
         b = a;
         a = temp;
      }

      for (; round < 60; ++round)
      {
         // Rounds 40 to 59 use the majority of b, c and d; the first 20 rounds use choose, and the
         // other two groups use XOR.
         int temp = e + schedule[round] + ((a << 5) | (a >>> 27)) + (b & c | (b & d | c & d)) + (-1894007588);
         e = d;
         d = c;
         c = (b >>> 2 | b << 30);
         b = a;
         a = temp;
      }

      while (round < 80)
      {
         int temp = e + schedule[round] + ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (-899497514);
         e = d;
         d = c;
         c = (b >>> 2 | b << 30);
         b = a;
         a = temp;
         ++round;
      }

      // The block's result is added to the chaining state rather than replacing it.
      stateA += a;
      stateB += b;
      stateC += c;
      stateD += d;
      stateE += e;
   }
}
