/*
 * A resizable char array with an explicit length that is appended to in place and read back with
 * toString or copyOf; growth copies only the used chars, and no method shrinks the array.
 */
package app.core;

/**
 * Growable char buffer for building text without allocations; chars[0..length) hold the text.
 */
public final class IntBuffer
{
  public char[] chars;
  public int length;

  public IntBuffer()
  {
    this( 16 );
  }

  public IntBuffer( int capacity )
  {
    chars = new char[capacity];
  }

  public IntBuffer( String initial )
  {
    this( initial.length() + 16 );
    append( initial );
  }

  public final void ensureCapacity( int minChars )
  {
    if( minChars > chars.length )
    {
      // The array grows to double plus two, or straight to minChars when that is larger: capacity
      // 16 that needs 17 becomes 34.
      char[] newChars = new char[Math.max( minChars, chars.length * 2 + 2 )];
      System.arraycopy( chars, 0, newChars, 0, length );
      chars = newChars;
    }
  }

  public final void append( String s )
  {
    appendRange( s, 0, s.length() );
  }

  public final void appendRange( String s, int begin, int end )
  {
    ensureCapacity( length + end - begin );
    s.getChars( begin, end, chars, length );
    length += end - begin;
  }

  public final void append( char[] src, int offset, int count )
  {
    ensureCapacity( length + count );
    System.arraycopy( src, offset, chars, length, count );
    length += count;
  }

  public final void appendChar( char c )
  {
    ensureCapacity( length + 1 );
    chars[length++] = c;
  }

  /** Appends the decimal form of the value. */
  public final void appendInt( int value )
  {
    if( value < 0 )
    {
      // Negating MIN_VALUE overflows back to itself, so its text is written directly.
      if( value == Integer.MIN_VALUE )
      {
        append( "-2147483648" );
        return;
      }
      appendChar( '-' );
      value = -value;
    }
    // Digits are counted first so the chars can be written from the last one backwards: 305 puts
    // '5' at length+2, '0' at length+1 and '3' at length.
    int digits = 1;
    for( int v = value; v >= 10; v /= 10 )
    {
      digits++;
    }
    ensureCapacity( length + digits );
    for( int i = length + digits - 1; i >= length; i-- )
    {
      chars[i] = JsonNumbers.DIGITS[value % 10];
      value /= 10;
    }
    length += digits;
  }

  public final void truncate( int newLength )
  {
    // Only the count changes; the array keeps its size, and later appends overwrite from newLength
    // on.
    length = newLength;
  }

  @Override
  public final String toString()
  {
    return new String( chars, 0, length );
  }

  /** Copies the first length chars as bytes; the text is ASCII. */
  public static byte[] copyOf( char[] data, int length )
  {
    byte[] bytes = new byte[length];
    for( int i = 0; i < length; i++ )
    {
      // The cast keeps only the low 8 bits of each char.
      bytes[i] = (byte) data[i];
    }
    return bytes;
  }
}
