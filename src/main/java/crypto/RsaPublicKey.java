package crypto;

import app.core.IntBuffer;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import game.VoiceManager;
import java.math.BigInteger;
import mojo.Drawable;

/**
 * Holds two untyped fields. They carry BigInteger modulus and exponent when built for RSA
 * verification. create instead fills them with two builders from a TextMetrics, and encodeInt
 * writes an integer through a shared buffer into the second builder.
 */
final public class RsaPublicKey
{
   public Object modulus;
   public Object exponent;

   public final void encodeInt(int i)
   {
      // A static shared buffer, cleared before each use, so calls sharing it must not interleave.
      IntBuffer sb = VoiceManager.reelCache;
      sb.length = 0;
      sb.appendInt(i);
      // Valid only when exponent holds a TextBuilder, as set by create; on a BigInteger key this
      // cast throws ClassCastException.
      TextBuilder tb = (TextBuilder) this.exponent;
      tb.layoutChars(sb.chars, sb.length, 0);
   }

   public RsaPublicKey()
   {
   }

   public RsaPublicKey(BigInteger modulus, BigInteger exponent)
   {
      this.modulus = modulus;
      this.exponent = exponent;
   }

   public static RsaPublicKey create(String text, TextMetrics fm, int nParts, int minLen)
   {
      RsaPublicKey instance = new RsaPublicKey();
      Drawable drawable = fm.createBuilder();
      instance.modulus = drawable;
      drawable.setColor(nParts);
      drawable = fm.createBuilder();
      instance.exponent = drawable;
      drawable.setColor(minLen);
      // A null text leaves the first builder without any laid-out string.
      if (text != null)
      {
         ((TextBuilder) instance.modulus).layoutString(0, text);
      }
      return instance;
   }
}
