package app.core;

/**
 * String manipulation functions with low allocation rates.
 */
public final class StringUtils
{
  public static final int ZERO;

  static
  {
    ZERO = 0;
    new IntBuffer( 32 );
  }

  /**
   * Converts a byte array to a hexadecimal String.
   */
  public static String toHex( byte[] bytes )
  {
    char[] hexChars = JsonNumbers.HEX_DIGITS;
    char[] chars = new char[bytes.length * 2];
    for( int i = 0; i < bytes.length; i++ )
    {
      // The byte is signed, but shifting and masking keep each nibble 0 to 15, so -1 gives two
      // digits from index 15.
      int v = bytes[i];
      chars[i * 2 + 0] = hexChars[(v >> 4) & 0x0F];
      chars[i * 2 + 1] = hexChars[v & 0x0F];
    }
    return new String( chars, 0, chars.length );
  }

  /** Returns whether a String is null or contains only whitespace. */
  public static boolean isBlank( String s )
  {
    if( s != null )
    {
      int len = s.length();
      for( int i = 0; i < len; i++ )
      {
        // Every char up to and including space counts as blank, control chars too; null and "" are
        // blank.
        if( s.charAt( i ) > ' ' )
        {
          return false;
        }
      }
    }
    return true;
  }

  /** Replaces all occurrences of a sequence of chars in oldString with a new given sequence. */
  public static String replace( String oldString, String find, String replace )
  {
    int index = oldString.indexOf( find, 0 );
    if( index == -1 )
    {
      // The same instance comes back when find does not occur.
      return oldString; // Nothing to replace
    }
    else
    {
      int findLength = find.length();
      IntBuffer intBuffer = new IntBuffer( oldString.length() );

      int start = 0;
      while( index != -1 )
      {
        intBuffer.appendRange( oldString, start, index );
        intBuffer.append( replace );
        // Searching resumes after the match in the original string, so matches never overlap and
        // replacement text is never rescanned.
        start = index + findLength;
        index = oldString.indexOf( find, start );
      }

      int oldLength = oldString.length();
      if( start < oldLength )
      {
        // String did not end with "find" value
        intBuffer.appendRange( oldString, start, oldLength );
      }
      return intBuffer.toString();
    }
  }

  /**
   * Decodes an UTF-8 byte array into a Java String.
   * Returns null if input contains invalid UTF-8 codes.
   */
  public static String decodeUtf8( byte[] s, int len )
  {
    int c;

    // First find length of string
    int end = 0 + len;
    // Decodes the first len bytes of s; len beyond the array gives null, and a negative len gives
    // "".
    if( end > s.length )
    {
      return null;
    }

    int count = 0;
    // Counting doesn't validate; the decoding pass returns null on bad leads, bad continuation
    // bytes or truncation.
    for( int i = 0; i < end; )
    {
      count++;
      c = s[i++] & 0xFF;
      switch( c >> 4 )
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        // 0xxxxxxx
        break;
      case 12:
      case 13:
        // 110x xxxx 10xx xxxx
        i++;
        break;
      case 14:
        // 1110 xxxx 10xx xxxx 10xx xxxx
        i += 2;
        break;
      }
    }

    // Create large enough char array
    char[] str = new char[count];

    // Then decode the UTF-8 bytes
    int chara = 0;
    for( int i = 0; i < end; )
    {
      c = s[i++] & 0xFF;
      switch( c >> 4 )
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        // 0xxxxxxx
        str[chara++] = (char) c;
        break;
      case 12:
      case 13:
        // 110x xxxx 10xx xxxx
        if( i + 1 > end )
        {
          return null;
        }
        int n;
        if( ((n = s[i++]) & 0xC0) != 0x80 )
        {
          return null;
        }
        str[chara++] = (char) (((c & 0x1F) << 6) | ((n & 0x3F) << 0));
        break;
      case 14:
        // 1110 xxxx 10xx xxxx 10xx xxxx
        if( i + 2 > end )
        {
          return null;
        }
        if( (((n = s[i++]) & 0xC0) != 0x80) || (((s[i++]) & 0xC0) != 0x80) )
        {
          return null;
        }
        str[chara++] = (char) (((c & 0x0F) << 12) | ((n & 0x3F) << 6) | ((s[i - 1] & 0x3F) << 0));
        break;
      default:
        return null;
      }
    }

    return new String( str, 0, count );
  }

  /**
   * Encodes a Java String into a UTF-8 byte array.
   */
  public static byte[] encodeUtf8( String s )
  {
    int c, utflen = 0;

    // First find length of string
    int len = s.length();
    for( int i = 0; i < len; i++ )
    {
      c = s.charAt( i );
      // Char 0 becomes C0 80 and each surrogate its own 3-byte sequence, as in
      // DataBuffer.writeString, but with no 65535 limit.
      if( (c >= 0x0001) && (c <= 0x007F) )
      {
        utflen += 1;
      }
      else if( c > 0x07FF )
      {
        utflen += 3;
      }
      else
      {
        utflen += 2;
      }
    }

    // Then convert to UTF-8
    byte[] buf = new byte[utflen];
    int pos = 0;
    for( int i = 0; i < len; i++ )
    {
      c = s.charAt( i );
      if( (c >= 0x0001) && (c <= 0x007F) )
      {
        buf[pos++] = (byte) c;
      }
      else if( c > 0x07FF )
      {
        buf[pos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
        buf[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        buf[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      }
      else
      {
        buf[pos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
        buf[pos++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      }
    }
    return buf;
  }
}
