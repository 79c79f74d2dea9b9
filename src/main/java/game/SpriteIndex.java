/*
 * Keeps units in nine per-level lists and finds colliding pairs through a 256-bucket hash of Link
 * heads. Buckets are cleared lazily: a bucket whose stamp differs from currentStamp is emptied on
 * its next lookup, and its chain moves to the shared freeList. Changing currentStamp therefore
 * empties each bucket the next time it is looked up. collectMatches scans one bucket's chain and
 * appends the matching pairs to matches.
 */
package game;


public final class SpriteIndex
{
	public int[] levelCounts;
	public UnitBase[][] levels;
	public final Link[] buckets;
	public int currentStamp;
	public UnitBase[] matches;
	public int bufferCount;
	public int matchCount;
	public int epoch;
	public static Link freeList = new Link();

	public SpriteIndex()
	{
		// Each level starts with room for 16 units and matches starts with room for 32; each of
		// these arrays doubles when full.
		this.buckets = new Link[256];
		this.matches = new UnitBase[32];
		this.levelCounts = new int[9];
		this.levels = new UnitBase[9][];
		{
			int a = 0;
			for(; a < this.levels.length; a++)
			{
				this.levels[a] = new UnitBase[16];
			}
		}
	}
	
	public final Link lookupBucket(Link[] buckets, int colliderLevel, int layers, int position)
	{
		// Shift binds tighter than xor, so position is shifted before mixing. The sign bit is
		// cleared before the modulo, so the index is 0 to 255: level 3, layers 5 and position 0
		// pick bucket 6.
		int hash = (colliderLevel ^ layers ^ position << 24);
		int positiveHash = hash & Integer.MAX_VALUE;
		int bucketIndex = positiveHash % 256;
		
		Link link = buckets[bucketIndex];
		
		if(link == null)
		{
			link = new Link();
			buckets[bucketIndex] = link;
		}
		int linkLevel = link.level;
		if(linkLevel != currentStamp)
		{
			// stale bucket: hand its nodes over to the free list and empty it
			Link head = freeList;
			HashNode tail = link.next;
			if(tail != null)
			{
				// freeList.next holds the first free node and freeList.prev the last. The bucket's
				// chain is appended after that last node, and the bucket's own last node becomes
				// the new tail.
				HashNode listEnd = head.next;
				if(listEnd == null)
				{
					head.next = tail;
				}else
				{
					listEnd = head.prev;
					listEnd.next = tail;
				}
				head.prev = link.prev;
			}
			
			linkLevel = currentStamp;
			link.level = linkLevel;
			tail = null;
			link.next = tail;
			link.prev = tail;
		}
		
		return link;
	}
	
	public final void collectMatches(UnitBase unitBase, Link link, int colliderLevel, int layers, int ticks)
	{
		for(HashNode node = link.next; node != null; node = node.next)
		{
			int nodeKeyA  = node.keyA;
			if(nodeKeyA != colliderLevel)
			{
				continue;
			}
			int nodeKeyB = node.keyB;
			if(nodeKeyB != layers)
			{
				continue;
			}
			int nodeKeyC = node.keyC;
			if(nodeKeyC != ticks)
			{
				continue;
			}
			
			UnitBase udata = node.value;
			// A partner whose total already equals this unit's timeLeft was paired before and is
			// skipped. Writing total after a match keeps a partner from being added twice for the
			// same value.
			if(unitBase.timeLeft == udata.total)
			{
				continue;
			}
			// Each half of this unit's mask is tested against the opposite half of the partner's
			// mask: mask 65536 + 2 becomes 2 * 65536 + 1.
			int mask = unitBase.collisionMask;
			// the two 16-bit halves of the flags are swapped before masking
			int swappedMask = mask << 16 | mask >> 16 & 65535;
			
			int intersection = swappedMask & udata.collisionMask;
			if(intersection == 0)
			{
				continue;
			}
			
			udata.total = unitBase.timeLeft;
			int count = matchCount;
			UnitBase[] array = matches;
			// Entries go in pairs, so matchCount stays even, and with an even array length the
			// check count == length leaves room for both slots.
			if(count == array.length)
			{
				UnitBase[] newMatches = new UnitBase[count * 2];
				System.arraycopy(array, 0, newMatches, 0, count);
				array = newMatches;
				matches = newMatches;
			}
			
			array[count + 0] = unitBase;
			array[count + 1] = udata;
			matchCount = 2 + count;
		}
	}
	
	/**
	 * Appends the unit to the list of its level; ticks keeps the level and cooldown the slot.
	 * A full list doubles.
	 */
	public final void addNode(UnitBase unitBase, int level)
	{
		int count = levelCounts[level];
		UnitBase[] list = levels[level];
		if(count == list.length)
		{
			UnitBase[] grown = new UnitBase[count * 2];
			System.arraycopy(list, 0, grown, 0, count);
			list = grown;
			levels[level] = grown;
		}
		list[count] = unitBase;
		unitBase.ticks = level;
		unitBase.cooldown = count;
		levelCounts[level] = count + 1;
	}

	public final void removeNode(UnitBase unitBase)
	{
		// A slot of -1 means the unit is in no list.
		int listIndex = unitBase.cooldown;
		int last = -1;
		if(listIndex == last)
		{
			return;
		}
		int level = unitBase.ticks;
		int[] counts = levelCounts;
		int currentLevelCount = counts[level];
		UnitBase[][] slots = levels;
		UnitBase[] list = slots[level];

		// move the last entry of the level into the freed slot
		int otherIndex = currentLevelCount + -1;
		// When the removed unit is itself the last entry, moved is that same unit. Nulling the old
		// last slot and only afterwards setting cooldown to -1 leaves the unit cleared, so this
		// order must stay.
		UnitBase moved = list[otherIndex];
		moved.cooldown = listIndex;
		list[listIndex] = moved;
		list[otherIndex] = null;
		
		unitBase.cooldown = last;
		counts[level] = otherIndex;
	}
}
