/*
 * Reads and writes big-endian integers, length-prefixed byte arrays and modified UTF-8 strings at
 * one cursor, position, over a fixed byte array bounded by limit. Each call checks the bytes it
 * needs against limit and throws RuntimeException rather than growing. Reads and writes advance
 * the same position, so switching from writing to reading needs position set back.
 */
package app.core;

public final class DataBuffer
{
  public byte[] buffer;
  public int position;
  public int limit;

  public static final byte[] EMPTY_BYTES = new byte[0];

  public DataBuffer( int size )
  {
    buffer = new byte[size];
    limit = size;
  }

  public final int readByte()
  {
    // Each read checks bounds before moving position, so a failed check leaves position unchanged.
    if( position + 1 > limit )
    {
      throw new RuntimeException();
    }
    return buffer[position++];
  }

  /** Reads a signed 16-bit value. */
  public final int readShort()
  {
    if( position + 2 > limit )
    {
      throw new RuntimeException();
    }
    // The high byte is not masked, so its sign carries: bytes 0xFF 0x80 give -256 | 0x80 = -128.
    return (buffer[position++] << 8) | ((buffer[position++] & 0xFF) << 0);
  }

  public final int readInt()
  {
    if( position + 4 > limit )
    {
      throw new RuntimeException();
    }
    // Every byte is masked, and the top byte shifted into bit 31 sets the sign of the int
    // directly.
    return ((buffer[position++] & 0xFF) << 24) | ((buffer[position++] & 0xFF) << 16)
        | ((buffer[position++] & 0xFF) << 8) | ((buffer[position++] & 0xFF) << 0);
  }

  public final long readLong()
  {
    if( position + 8 > limit )
    {
      throw new RuntimeException();
    }
    // Each byte is cast to long before shifting, because an int shifted by 32 or more would wrap
    // its shift count.
    return ((long) (buffer[position++] & 0xFF) << 56L) | ((long) (buffer[position++] & 0xFF) << 48L)
        | ((long) (buffer[position++] & 0xFF) << 40L) | ((long) (buffer[position++] & 0xFF) << 32L)
        | ((long) (buffer[position++] & 0xFF) << 24L) | ((long) (buffer[position++] & 0xFF) << 16L)
        | ((long) (buffer[position++] & 0xFF) << 8L) | ((long) (buffer[position++] & 0xFF) << 0L);
  }

  public final byte[] readBytes()
  {
    // The 2-byte length prefix is unsigned, up to 65535, and is consumed even if the body check
    // below throws.
    int len = readShort() & 0xFFFF;
    if( len == 0 )
    {
      return EMPTY_BYTES;
    }
    byte[] s = new byte[len];
    int end = 0 + len;
    // Rejects the copy if any of len, end or the space left in s is negative.
    if( (0 | len | end | (s.length - end)) < 0 )
    {
      throw new RuntimeException();
    }
    if( position + len > limit )
    {
      throw new RuntimeException();
    }
    System.arraycopy( buffer, position, s, 0, len );
    position += len;
    return s;
  }

  public final String readString()
  {
    int utflen = 0;
    int count = 0;
    int chara = 0;

    // Only the 2-byte prefix is checked here; the body is checked against limit once its length is
    // known.
    if( position + 2 > limit )
    {
      throw new RuntimeException();
    }

    int pos = position;
    // position moves past the prefix before the body is validated, so a throw further down leaves
    // it there; only a successful decode sets it to the end of the string.
    position += 2;
    byte[] b = buffer;
    utflen = ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);

    // Length 0, which writeString writes for null or "", decodes to "".
    if( utflen == 0 )
    {
      return "";
    }

    int pos0 = pos + 2;
    int end = pos0 + utflen;
    if( end > limit )
    {
      throw new RuntimeException();
    }

    // First find length of string
    int i = pos0;
    int c;
    // Counts one char per lead byte and skips continuation bytes by the lead's bit pattern; lead
    // nibbles 8 to 11 and 15 are not counted here and are rejected by the default case of the
    // decode pass.
    while( i < end )
    {
      c = b[i++] & 0xFF;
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
        count++;
        break;
      case 12:
      case 13:
        // 110x xxxx 10xx xxxx
        i++;
        count++;
        break;
      case 14:
        // 1110 xxxx 10xx xxxx 10xx xxxx
        i += 2;
        count++;
        break;
      }
    }

    // Create large enough char array
    char[] str = new char[count];
    i = pos0;

    // Then decode the UTF-8 bytes
    while( i < end )
    {
      c = b[i++] & 0xFF;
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
          throw new RuntimeException();
        }
        int n;
        // Example: 0xC3 0xA9 gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 192 | 41 = 233, which is
        // 'é'.
        if( ((n = b[i++]) & 0xC0) != 0x80 )
        {
          throw new RuntimeException();
        }
        str[chara++] = (char) (((c & 0x1F) << 6) | ((n & 0x3F) << 0));
        break;
      case 14:
        // 1110 xxxx 10xx xxxx 10xx xxxx
        if( i + 2 > end )
        {
          throw new RuntimeException();
        }
        // Both continuation bytes must have the form 10xxxxxx; the third byte is read back through
        // b[i - 1] because i has already moved past it.
        if( (((n = b[i++]) & 0xC0) != 0x80) || (((b[i++]) & 0xC0) != 0x80) )
        {
          throw new RuntimeException();
        }
        str[chara++] = (char) (((c & 0x0F) << 12) | ((n & 0x3F) << 6) | ((b[i - 1] & 0x3F) << 0));
        break;
      default:
        throw new RuntimeException();
      }
    }

    position = i;
    return new String( str, 0, count );
  }

  public final void writeByte( int value )
  {
    // Unlike the other writers this compares with >=, which is the same bound as position + 1 >
    // limit.
    if( position >= limit )
    {
      throw new RuntimeException();
    }
    buffer[position++] = (byte) value;
  }

  public final void writeShort( int value )
  {
    if( position + 2 > limit )
    {
      throw new RuntimeException();
    }
    buffer[position++] = (byte) ((value >> 8) & 0xFF);
    buffer[position++] = (byte) ((value >> 0) & 0xFF);
  }

  public final void writeInt( int value )
  {
    if( position + 4 > limit )
    {
      throw new RuntimeException();
    }
    buffer[position++] = (byte) ((value >> 24) & 0xFF);
    buffer[position++] = (byte) ((value >> 16) & 0xFF);
    buffer[position++] = (byte) ((value >> 8) & 0xFF);
    buffer[position++] = (byte) ((value >> 0) & 0xFF);
  }

  public final void writeLong( long value )
  {
    if( position + 8 > limit )
    {
      throw new RuntimeException();
    }
    buffer[position++] = (byte) ((value >> 56L) & 0xFF);
    buffer[position++] = (byte) ((value >> 48L) & 0xFF);
    buffer[position++] = (byte) ((value >> 40L) & 0xFF);
    buffer[position++] = (byte) ((value >> 32L) & 0xFF);
    buffer[position++] = (byte) ((value >> 24L) & 0xFF);
    buffer[position++] = (byte) ((value >> 16L) & 0xFF);
    buffer[position++] = (byte) ((value >> 8L) & 0xFF);
    buffer[position++] = (byte) ((value >> 0L) & 0xFF);
  }

  public final void writeBytes( byte[] s )
  {
    // Fails before anything is written when the length doesn't fit the unsigned 16-bit prefix.
    // The prefix is written before the body check, so a body that doesn't fit leaves 2 bytes
    // written and position advanced.
    if( s.length > 65535 )
    {
      throw new RuntimeException();
    }
    writeShort( s.length );
    int len = s.length;
    int end = 0 + len;
    if( (0 | len | end | (s.length - end)) < 0 )
    {
      throw new RuntimeException();
    }
    if( position + len > limit )
    {
      throw new RuntimeException();
    }
    System.arraycopy( s, 0, buffer, position, len );
    position += len;
  }

  public final void writeString( String s )
  {
    // A null string is written as length 0, which readString returns as "".
    if( s == null )
    {
      writeShort( 0 );
      return;
    }

    int utflen = 0;

    // First find length of string
    int len = s.length();
    for( int i = 0; i < len; i++ )
    {
      int c = s.charAt( i );
      // Char 0 falls outside 1 to 0x7F and takes the 2-byte branch, so it is written as 0xC0 0x80
      // and the output never holds a raw zero byte.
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

      // The running total is checked after each char, so an over-long string throws before
      // anything is written.
      if( utflen > 65535 )
      {
        throw new RuntimeException();
      }
    }

    // The whole string, prefix included, is checked against limit up front, so the encoding loop
    // writes into buf without per-byte checks.
    if( (position + 2 + utflen) > limit )
    {
      throw new RuntimeException();
    }

    writeShort( utflen );

    byte[] buf = buffer;
    int pos = position;

    // Then convert to UTF-8
    for( int i = 0; i < len; i++ )
    {
      int c = s.charAt( i );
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
    position = pos;
  }
}
