package app.core;

/**
 * Simple FIFO queue backed by a growable array.
 */
public final class ObjectQueue
{
  public Object[] elements = new Object[16];
  public int head;
  public int tail;

  /**
   * Add element to end of queue.
   */
  public final void add( Object value )
  {
    if( value == null )
    {
      throw new RuntimeException();
    }
    elements[tail] = value;
    // Masking wraps the index only while the length stays a power of two: it starts at 16 and only
    // doubles.
    tail = (tail + 1) & (elements.length-1);
    if( tail == head )
    {
      // Grow array if buffer is full
      int rightSize = elements.length - head;
      Object[] newArray = new Object[elements.length << 1];
      // Unroll the ring so the oldest element lands at index 0.
      System.arraycopy( elements, head, newArray, 0, rightSize );
      System.arraycopy( elements, 0, newArray, rightSize, head );
      elements = newArray;
      head = 0;
      tail = elements.length >> 1;
    }
  }
}
