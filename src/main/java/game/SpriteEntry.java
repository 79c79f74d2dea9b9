package game;

import mojo.DataReader;
import mojo.Game;
import mojo.PooledObject;

/**
 * Position and size of a sprite slot, read from data and scaled to the screen.
 */
public final class SpriteEntry extends PooledObject {
	
	/**	
	 * Base X coordinate, relative to a screen 1024 wide.
	 */
	public int baseX;
	
	/**
	 * Base Y coordinate, relative to a screen 600 high.
	 */
	public int baseY;

	/**
	 * Screen X coordinate for sprite draw position at 16.16 fixed point.
	 */
	public int screenX;
	
	/**
	 * Screen Y coordinate for sprite draw position at 16.16 fixed point.
	 */
	public int screenY;
	
	public int width;	
	public int height;	
	/**
	 * render never reads this; SpriteGroup sets it to its speed for parts.
	 */
	public int offset;
	
	/**
	 * Sprite placed at this slot.
	 */
	public BattleUnit sprite;

	/**
	 * Reads the slot from the buffer.
	 * @param buffer reader holding the slot data
	 */
	@Override
	public final void render (DataReader buffer) {
		baseX = buffer.readIndex();
		baseY = buffer.readIndex();
		width = buffer.readByte();
		height = buffer.readByte();
		// The third index value is read and discarded to keep the reader aligned.
		buffer.readIndex();
	}
			
	public final void scaleToScreen () {
		int offset = GameLoader.largeScreen ? 20 : 0;
		// Multiplying before dividing keeps precision. For example, baseX 512 at width 800 gives
		// 400, plus 20 on a large screen, then shifted into 16.16.
		screenX = (offset + baseX * Game.width / 1024) << 16;
		// The shift binds looser than * and /, so the whole scaled value is shifted.
		screenY = baseY * Game.height / 600 << 16;
	}

}
