/*
 * Lookup tables for decimal digits, hex digits and powers of ten, built once when the class loads,
 * plus two static number helpers.
 */
package app.core;

/**
 * Digit tables and number conversions shared by the JSON, URL and hex writers.
 */
public final class JsonNumbers
{
  public static final char[] DIGITS = "0123456789".toCharArray();

  /** Lower case: hex strings are compared with lower-case constants. */
  public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  public static final long[] POWERS_OF_TEN = new long[19];

  static
  {
    long power = 1;
    // Fills 10^0 through 10^18, the largest power of ten a long can hold.
    for( int i = 0; i < POWERS_OF_TEN.length; i++ )
    {
      POWERS_OF_TEN[i] = power;
      power *= 10;
    }
  }

  /** Appends the value in hex with no leading zeros. */
  public static void appendHex( IntBuffer out, int value )
  {
    int shift = 28;
    // The loop stops at shift 0 so that zero prints as "0"; 0x1A0 prints "1a0", and -1 prints all
    // eight digits, "ffffffff".
    while( shift > 0 && (value >>> shift & 15) == 0 )
    {
      shift -= 4;
    }
    for( ; shift >= 0; shift -= 4 )
    {
      out.appendChar( HEX_DIGITS[value >>> shift & 15] );
    }
  }

  /** Parses a long in the given radix, 0 meaning 10; throws NumberFormatException. */
  public static long parseLong( int radix, String s )
  {
    return Long.parseLong( s, radix == 0 ? 10 : radix );
  }
}
