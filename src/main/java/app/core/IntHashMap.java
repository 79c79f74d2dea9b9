/*
 * Maps int keys to int values in parallel arrays with open addressing, and a 0 in keys marks an
 * empty slot.
 */
package app.core;

public final class IntHashMap extends AbstractHashTable
{
  public int hasZeroKey;
  public int zeroKeyValue;
  public int[] keys;
  public int[] values;

  public IntHashMap( int initialCapacity )
  {
    super( initialCapacity, 50 );
    keys = new int[tableLength];
    values = new int[tableLength];
  }

  @Override
  public final void rehash( int oldTableLength, int newTableLength )
  {
    int[] oldKeys = keys;
    int[] oldValues = values;

    keys = new int[newTableLength];
    values = new int[newTableLength];

    for( int i = 0, end = oldTableLength; i < end; i++ )
    {
      if( oldKeys[i] != 0 )
      {
        int k = oldKeys[i];
        int v = oldValues[i];
        // Runs with the new tableLength and probeStep already set; masking off the sign bit keeps
        // the start slot of a negative key non-negative.
        int pos = (k & 0x7FFFFFFF) % tableLength;
        while( keys[pos] != 0 )
        {
          pos = (pos + probeStep) % tableLength;
        }
        keys[pos] = k;
        values[pos] = v;
      }
    }
  }

}
