/*
 * Sizes the slot arrays of open-addressing hash tables. Subclasses probe from hash modulo
 * tableLength in steps of probeStep, and ensureCapacity grows the table and then has the subclass
 * move its entries through rehash.
 */
package app.core;

public abstract class AbstractHashTable
{
  public int size;
  public int loadFactorPercent;
  public int capacity;
  public int tableLength;
  public int probeStep;

  public AbstractHashTable( int initialCapacity, int loadFactor )
  {
    loadFactorPercent = Math.min( loadFactor, 80 );
    capacity = Math.max( initialCapacity, 16 );
    // OR 1 makes the length odd, so probeStep, which is half of it, is coprime to it and a probe
    // visits every slot; capacity 16 at 50 percent gives 33 slots and step 16.
    tableLength = (capacity * 100 / loadFactorPercent) | 1;
    probeStep = tableLength / 2;
  }

  public final void ensureCapacity( int minCapacity )
  {
    if( minCapacity > capacity )
    {
      int newCapacity = Math.max( minCapacity, capacity * 2 );
      int newTableLength = (newCapacity * 100 / loadFactorPercent) | 1;
      int oldTableLength = tableLength;
      // The fields are updated before rehash runs, so subclasses place entries by the new length
      // and step.
      capacity = newCapacity;
      tableLength = newTableLength;
      probeStep = tableLength / 2;
      rehash( oldTableLength, newTableLength );
    }
  }

  public abstract void rehash( int oldTableLength, int newTableLength );
}
