/*
 * Holds listener slots for EventDispatcher, where removal leaves null holes. compact slides live
 * entries forward in order, clears the tail and sets both counts to the live total. Free lists
 * chain through nextPooled, starting from pool.
 */
package mojo;

public final class ListenerList
{
	public static ListenerList pool;
	public ListenerList nextPooled;
	public EventListener[] slots = new EventListener[ 8 ];
	public int liveCount;
	public int slotCount;
	public boolean dispatching;

	public final void compact()
	{
		final int slotCount = this.slotCount;
		final EventListener[] slots = this.slots;

		int writeIndex = 0;

		for( int i = 0; i < slotCount; ++i )
		{
			EventListener slot = slots[ i ];
			if( slot != null )
			{
				slots[ writeIndex++ ] = slot;
			}
		}

		for( int i = writeIndex; i < slotCount; ++i )
		{
			slots[ i ] = null;
		}

		liveCount = writeIndex;

		this.slotCount = writeIndex;
	}
}
