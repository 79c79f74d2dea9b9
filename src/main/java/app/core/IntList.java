/*
 * Growable int array; add appends at size and grows the array before its last slot fills.
 */
package app.core;

public final class IntList
{
  public int size;
  public int[] elements = new int[16];

  public final void add( int value )
  {
    int minCapacity = size + 1;
    // Grows one slot early: at size 15 in 16 slots the array becomes 34 slots long.
    if( minCapacity >= elements.length )
    {
      int[] newElements = new int[Math.max( minCapacity, size * 2 + 4 )];
      System.arraycopy( elements, 0, newElements, 0, size );
      elements = newElements;
    }
    elements[size++] = value;
  }
}
