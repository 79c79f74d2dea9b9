/*
 * Holds grid coordinates, a cost and a level, read from a buffer in that order as three bytes and
 * then an int.
 */
package game;

import mojo.DataReader;
import mojo.PooledObject;

public final class Stats extends PooledObject {

	public int gridX;

	public int gridY;
	
	public int cost;
	
	public int level;

	/**
	 * Reads the stats from the buffer.
	 */
	@Override
	public final void render (DataReader buffer) {
		gridX = buffer.readByte();
		gridY = buffer.readByte();
		cost = buffer.readByte();
		level = buffer.readInt();
	}
}
