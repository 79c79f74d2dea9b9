/*
 * Maps object keys to values with open addressing in parallel arrays, with null marking an empty
 * slot and keys compared through Platform.equalsSafe. get and put share one probe loop that stops
 * at a matching key or at the first empty slot, which it reports as -slot - 1. put grows the table
 * first so that an empty slot exists.
 */
package app.core;

import mojo.Platform;

public final class ObjectHashMap extends AbstractHashTable
{
  public Object[] keys;
  public Object[] values;

  public final Object get( Object key )
  {

    // key must be non-null, since its hashCode is called.
    int i = (key.hashCode() & 0x7FFFFFFF) % tableLength;
    while( true )
    {
      Object k = keys[i];
      if( k != null )
      {
        if( Platform.equalsSafe( k, key ) )
        {
          break;
        }
      }
      else
      {
        // Slot 5 becomes -6 here, and -(-6) - 1 gives 5 back.
        i = -i - 1;
        break;
      }
      i = (i + probeStep) % tableLength;
    }
    return i >= 0 ? values[i] : null;
  }

  public final void put( String key, Object value )
  {
    // Growing first keeps size + 1 within capacity, and tableLength is at least capacity * 100 /
    // 80, so the probe always meets an empty slot.
    ensureCapacity( size + 1 );

    int i = (key.hashCode() & 0x7FFFFFFF) % tableLength;
    while( true )
    {
      Object k = keys[i];
      if( k != null )
      {
        if( Platform.equalsSafe( k, key ) )
        {
          break;
        }
      }
      else
      {
        i = -i - 1;
        break;
      }
      i = (i + probeStep) % tableLength;
    }
    if( i >= 0 )
    {
      values[i] = value;
    }
    else
    {
      size++;
      keys[-i - 1] = key;
      values[-i - 1] = value;
    }

  }

  @Override
  public final void rehash( int oldTableLength, int newTableLength )
  {

    Object[] oldKeys = keys;
    Object[] oldValues = values;

    keys = new Object[newTableLength];
    values = new Object[newTableLength];

    for( int i = 0, end = oldTableLength; i < end; i++ )
    {
      if( oldKeys[i] != null )
      {
        Object key = oldKeys[i];
        Object value = oldValues[i];
        int pos = (key.hashCode() & 0x7FFFFFFF) % tableLength;
        while( keys[pos] != null )
        {
          pos = (pos + probeStep) % tableLength;
        }
        keys[pos] = key;
        values[pos] = value;
      }
    }
  }

  public ObjectHashMap()
  {
    // At 30 percent, 16 entries get 53 slots and a probe step of 26.
    super( 16, 30 );
    keys = new Object[tableLength];
    values = new Object[tableLength];
  }

}
