/*
 * Computes SHA-256 incrementally with the same buffering scheme as the SHA-1 class. update
 * collects input into 64-byte blocks and compresses each full block into eight state words through
 * processBlock. finish appends 0x80, zero padding and the 64-bit bit length, compresses the last
 * one or two blocks and writes 32 big-endian bytes. It then resets, so the object can start a new
 * message right away.
 */
package crypto;

import hash.Digest;

final public class Sha256Digest extends Digest
{
   public int stateA;
   public int stateB;
   public int stateC;
   public int stateD;
   public int stateE;
   public int stateF;
   public int stateG;
   public int stateH;
   /**
    * Bytes fed since reset. Mod 64 it marks the fill point in buffer, and shifted by 3 it gives
    * the bit length appended during padding.
    */
   public int byteCount;
   /**
    * 64 words: 16 loaded from the block and 48 expanded from them.
    */
   public final int[] schedule;
   /**
    * Room for two blocks, since a tail of 56 or more bytes pushes the length field into a second
    * block.
    */
   public byte[] buffer;


   /**
    * One constant per compression round, added into t1 at that round's index.
    */
   public static final int[] ROUND_CONSTANTS;

   @Override
   public final void finish(byte[] output)
   {
      // pad with 0x80 and zeros up to 56 mod 64, then append the bit length
      int pos = byteCount % 64;
      // For example, with pos=55 a single 0x80 byte brings idx to 56 and the length fills up to
      // 64. With pos=56 there are 64 pad bytes, and the length ends at 128.
      int padLength = pos < 56 ? 56 - pos : 120 - pos;
      int idx = pos + 1;
      buffer[pos] = -128;
      for (int i = 1; i < padLength; i++)
      {
         buffer[idx++] = 0;
      }
      // Shifting as a long keeps the bit count exact even once byteCount times 8 exceeds the int
      // range.
      long v20 = (long) byteCount << 3;
      buffer[idx++] = (byte) (v20 >> 56);
      buffer[idx++] = (byte) (v20 >> 48);
      buffer[idx++] = (byte) (v20 >> 40);
      buffer[idx++] = (byte) (v20 >> 32);
      buffer[idx++] = (byte) (v20 >> 24);
      buffer[idx++] = (byte) (v20 >> 16);
      buffer[idx++] = (byte) (v20 >> 8);
      buffer[idx++] = (byte) v20;
      int blocks = idx / 64;
      int offset = 0;
      for (int q = 0; q < blocks; q++)
      {
         this.processBlock(offset, buffer);
         offset += 64;
      }
      // The eight state words are written big-endian, 4 bytes each, filling exactly the 32 bytes
      // that getDigestLength reports.
      writeInt(output, 0, this.stateA);
      writeInt(output, 4, this.stateB);
      writeInt(output, 8, this.stateC);
      writeInt(output, 12, this.stateD);
      writeInt(output, 16, this.stateE);
      writeInt(output, 20, this.stateF);
      writeInt(output, 24, this.stateG);
      writeInt(output, 28, this.stateH);
      // Clears byteCount and restores the initial values, so the next update starts a new message.
      this.reset();
   }

   @Override
   public final int getDigestLength()
   {
      return 32;
   }

   @Override
   public final void reset()
   {
      // SHA-256 initial chaining values.
      this.stateA = 1779033703;
      this.stateB = -1150833019;
      this.stateC = 1013904242;
      this.stateD = -1521486534;
      this.stateE = 1359893119;
      this.stateF = -1694144372;
      this.stateG = 528734635;
      this.stateH = 1541459225;
      this.byteCount = 0;
   }

   @Override
   public final void update(byte[] byteArr, int n)
   {
      int byteArrOfs = 0;
      int b = this.byteCount & 63;
      this.byteCount += n;
      int c = 64 - b;
      // A short input is only buffered. For example, with b=10 and n=20 it fills buffer positions
      // 10 to 29 and nothing is compressed.
      if (n < c)
      {
         System.arraycopy(byteArr, byteArrOfs, this.buffer, b, n);
      }
      else
      {
         System.arraycopy(byteArr, byteArrOfs, this.buffer, b, c);
         // The buffer now holds a full block: its earlier bytes plus the first c input bytes.
         this.processBlock(byteArrOfs, this.buffer);
         byteArrOfs += c;
         n -= c;
         int blocks = n / 64;
         for (int idx2 = 0; idx2 < blocks; ++idx2)
         {
            // Further full blocks are compressed straight from the caller's array; processBlock
            // reads 64 bytes at byteArrOfs.
            this.processBlock(byteArrOfs, byteArr);
            byteArrOfs += 64;
            n -= 64;
         }
         // The remaining n is below 64 and becomes the start of the next buffered block.
         System.arraycopy(byteArr, byteArrOfs, this.buffer, 0, n);
      }
   }

   public Sha256Digest()
   {
      super(4);
      this.schedule = new int[64];
      this.buffer = new byte[128];
      this.reset();
   }

   /**
    * Writes value big-endian: the most significant byte goes to off and the least to off+3.
    */
   public static void writeInt(byte[] output, int off, int value)
   {
      output[off++] = (byte) (value >> 24);
      output[off++] = (byte) (value >> 16);
      output[off++] = (byte) (value >> 8);
      output[off] = (byte) value;
   }


   public final void processBlock(int offset, byte[] block)
   {
      for (int messageOffset = 0; messageOffset < 16; ++messageOffset)
      {
         // Big-endian word load; masking bytes 1 to 3 stops their sign extension from corrupting
         // the higher bits.
         this.schedule[messageOffset] = ((block[offset + 0] << 24) | ((0x00FF & block[offset + 1]) << 16) | ((0x00FF & block[offset + 2]) << 8) | (0x00FF & block[offset + 3]));
         offset += 4;
      }
      for (int delayLineOffset = 16; delayLineOffset < 64; ++delayLineOffset)
      {
         int w2 = this.schedule[delayLineOffset - 2];
         int w15 = this.schedule[delayLineOffset - 15];
         // sigma1 of w[t-2]: rotate right by 17 and by 19, XOR a plain right shift by 10. The
         // unsigned shift keeps that last term from filling with sign bits.
         int sigma1 = (w2 >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ (w2 >>> 10);
         // sigma0 of w[t-15]: rotate right by 7 and by 18, XOR a plain right shift by 3.
         int sigma0 = (w15 >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ (w15 >>> 3);
         this.schedule[delayLineOffset] = sigma1 + this.schedule[delayLineOffset - 7] + sigma0 + this.schedule[delayLineOffset - 16];
      }
      int a = this.stateA;
      int b = this.stateB;
      int c = this.stateC;
      int d = this.stateD;
      int e = this.stateE;
      int f = this.stateF;
      int g = this.stateG;
      int h = this.stateH;
      for (int roundCounter = 0; roundCounter < 64; ++roundCounter)
      {
         // t1 adds h, the rotated-e mix, the choose function of e, f and g, the round constant and
         // the schedule word. All sums wrap mod 2^32 through int overflow.
         int t1 = h + ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g)
               + ROUND_CONSTANTS[roundCounter] + this.schedule[roundCounter];
         // t2 is the rotated-a mix plus the majority of a, b and c.
         int t2 = ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
         h = g;
         g = f;
         f = e;
         e = d + t1;
         d = c;
         c = b;
         b = a;
         a = t1 + t2;
      }
      // The compressed values are added to the running state, so every block builds on all earlier
      // ones.
      this.stateA += a;
      this.stateB += b;
      this.stateC += c;
      this.stateD += d;
      this.stateE += e;
      this.stateF += f;
      this.stateG += g;
      this.stateH += h;
   }

   static
   {
      final int[] iArr = new int[64];
      ROUND_CONSTANTS = iArr;
      iArr[0] = 1116352408;
      iArr[1] = 1899447441;
      iArr[2] = -1245643825;
      iArr[3] = -373957723;
      iArr[4] = 961987163;
      iArr[5] = 1508970993;
      iArr[6] = -1841331548;
      iArr[7] = -1424204075;
      iArr[8] = -670586216;
      iArr[9] = 310598401;
      iArr[10] = 607225278;
      iArr[11] = 1426881987;
      iArr[12] = 1925078388;
      iArr[13] = -2132889090;
      iArr[14] = -1680079193;
      iArr[15] = -1046744716;
      iArr[16] = -459576895;
      iArr[17] = -272742522;
      iArr[18] = 264347078;
      iArr[19] = 604807628;
      iArr[20] = 770255983;
      iArr[21] = 1249150122;
      iArr[22] = 1555081692;
      iArr[23] = 1996064986;
      iArr[24] = -1740746414;
      iArr[25] = -1473132947;
      iArr[26] = -1341970488;
      iArr[27] = -1084653625;
      iArr[28] = -958395405;
      iArr[29] = -710438585;
      iArr[30] = 113926993;
      iArr[31] = 338241895;
      iArr[32] = 666307205;
      iArr[33] = 773529912;
      iArr[34] = 1294757372;
      iArr[35] = 1396182291;
      iArr[36] = 1695183700;
      iArr[37] = 1986661051;
      iArr[38] = -2117940946;
      iArr[39] = -1838011259;
      iArr[40] = -1564481375;
      iArr[41] = -1474664885;
      iArr[42] = -1035236496;
      iArr[43] = -949202525;
      iArr[44] = -778901479;
      iArr[45] = -694614492;
      iArr[46] = -200395387;
      iArr[47] = 275423344;
      iArr[48] = 430227734;
      iArr[49] = 506948616;
      iArr[50] = 659060556;
      iArr[51] = 883997877;
      iArr[52] = 958139571;
      iArr[53] = 1322822218;
      iArr[54] = 1537002063;
      iArr[55] = 1747873779;
      iArr[56] = 1955562222;
      iArr[57] = 2024104815;
      iArr[58] = -2067236844;
      iArr[59] = -1933114872;
      iArr[60] = -1866530822;
      iArr[61] = -1538233109;
      iArr[62] = -1090935817;
      iArr[63] = -965641998;
   }
}
