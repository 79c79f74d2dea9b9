/*
 * Growable object array; add appends at size after ensureCapacity, and clear empties the list.
 */
package app.core;

public final class ObjectList
{
  public int size;
  public Object[] elements;

  public ObjectList()
  {
    this( 16 );
  }

  public ObjectList( int initialCapacity )
  {
    elements = new Object[initialCapacity];
  }

  public final void add( Object value )
  {
    ensureCapacity( size + 1 );
    elements[size++] = value;
  }

  public final void ensureCapacity( int minCapacity )
  {
    // Grows when minCapacity reaches the length, which keeps one slot spare, to at least twice
    // size plus 4.
    if( minCapacity >= elements.length )
    {
      Object[] newElements = new Object[Math.max( minCapacity, size * 2 + 4 )];
      System.arraycopy( elements, 0, newElements, 0, size );
      elements = newElements;
    }
  }

  public final void clear()
  {
    for( int i = 0; i < size; i++ )
    {
      // Nulling the used slots drops the references the array held; the array keeps its length.
      elements[i] = null;
    }
    size = 0;
  }
}
