/*
 * Keeps a pooled ListenerList and calls each listener's handleEvent with this dispatcher as the
 * source. Removal only nulls a slot, so listeners can be added or removed while a dispatch is
 * running. The dispatching flag defers compaction and the return to ListenerList.pool until the
 * outermost dispatch ends. A list with no live listeners goes back to the pool.
 */
package mojo;

public class EventDispatcher extends Base implements EventListener
{
	public void handleEvent( int eventType, Object source, Object payload )
	{
	}

	public void discardEvent( int eventType, Object payload )
	{
	}

	public void addListener( EventListener listener )
	{
		ListenerList list = listeners;

		if( list == null )
		{
			// Reuses a pooled list when there is one, unlinking it from the pool chain.
			if( ListenerList.pool != null )
			{
				list = ListenerList.pool;
				ListenerList.pool = list.nextPooled;
				list.nextPooled = null;
			}
			else
			{
				list = new ListenerList();
			}
		}

		EventListener[] slots = list.slots;
		// A full array doubles when no slot can be reclaimed now, either during a dispatch or with
		// no nulled slots; otherwise compact frees the nulled slots. Example: 8 slots with 3
		// nulled and no dispatch compact to 5.
		if( slots.length == list.slotCount )
		{
			if( list.dispatching || list.liveCount == list.slotCount )
			{
				int capacity = slots.length;
				slots = new EventListener[ capacity * 2 ];
				System.arraycopy( list.slots, 0, slots, 0, capacity );
				list.slots = slots;
			}
			else
			{
				list.compact();
			}
		}

		list.liveCount++;
		slots[ list.slotCount++ ] = listener;
		listeners = list;
	}

	/**
	 * Clears only the first matching slot, so a listener that was added twice stays registered
	 * once.
	 */
	public void removeListener( EventListener listener )
	{
		ListenerList list = listeners;

		if( list != null )
		{
			int slotCount = list.slotCount;
			EventListener[] slots = list.slots;

			for( int i = 0; i < slotCount; ++i )
			{
				if( slots[ i ] == listener )
				{
					list.liveCount--;
					slots[ i ] = null;
					break;
				}
			}

			// An empty list goes back to the pool unless it is being dispatched
			if( list.liveCount <= 0 && !list.dispatching )
			{
				list.nextPooled = ListenerList.pool;
				ListenerList.pool = list;
				list = null;
			}
		}

		listeners = list;
	}

	/**
	 * During a dispatch the list stays attached but empty, so the running loop, which keeps its
	 * own slot count, only meets nulls.
	 */
	public void removeAllListeners()
	{
		ListenerList list = listeners;

		if( list != null )
		{
			EventListener[] slots = list.slots;

			for( int i = 0; i < list.slotCount; ++i )
			{
				slots[ i ] = null;
			}

			list.liveCount = 0;
			list.slotCount = 0;

			if( !list.dispatching )
			{
				list.nextPooled = ListenerList.pool;
				ListenerList.pool = list;
				list = null;
			}
		}

		listeners = list;
	}

	public void dispatchEvent( int eventType, Object payload )
	{
		ListenerList list = listeners;

		if( list != null )
		{
			// A dispatch from inside a handler leaves compacting and the flag to the outer pass.
			boolean nested = list.dispatching;
			list.dispatching = true;

			int slotCount = list.slotCount;
			EventListener[] slots = list.slots;

			for( int i = 0; i < slotCount; ++i )
			{
				EventListener listener = slots[ i ];
				if( listener != null )
				{
					listener.handleEvent( eventType, this, payload );
				}
			}

			// Compacts only when some slot was nulled. Listeners added during this pass sit beyond
			// the captured slotCount and are not called until the next dispatch.
			if( !nested && list.liveCount != list.slotCount )
			{
				list.compact();
			}

			list.dispatching = nested;
		}
	}

	public boolean hasAnyListener()
	{
		return listeners != null;
	}

	private ListenerList listeners;
}
