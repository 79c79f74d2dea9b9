package game;

import mojo.DataReader;
import mojo.PooledObject;

public final class SpriteGroup extends PooledObject {

	public SpriteEntry left;

	public SpriteEntry right;

	public SpriteEntry[] parts;

	public int speed;

	/**
	 * Collects all non-null unit sprite references from the left/right slots and the parts array.
	 * @param out destination array; must be large enough to hold the result
	 * @return number of sprites written to {@code out}
	 */
	public final int collectSprites (final BattleUnit[] out) {
		// left and right must be set (render does this). out needs room for parts.length + 2
		// sprites.
		int count = 0;
		final BattleUnit leftSprite = left.sprite;
		if (leftSprite != null) {
			out [count++] = leftSprite;
		}
		final BattleUnit rightSprite = right.sprite;
		if (rightSprite != null) {
			out [count++] = rightSprite;
		}
		for (int i = 0; i < parts.length; i++) {
			final BattleUnit partSprite = parts [i].sprite;
			if (partSprite != null) {
				out [count++] = partSprite;
			}
		}
		return count;
	}

	@Override
	public final void render (final DataReader reader) {
		// Speed is read before the parts because every part takes it as its offset.
		speed = reader.readByte();
		left = new SpriteEntry();
		left.render(reader);
		right = new SpriteEntry();
		right.render(reader);
		final int partCount = reader.readIndex();
		parts = new SpriteEntry [partCount];
		for (int i = 0; i < partCount; i++) {
			final SpriteEntry part = new SpriteEntry();
			part.render(reader);
			// Each part's offset is the group's speed. The left and right slots keep their own
			// offset.
			part.offset = speed;
			parts [i] = part;
		}
	}

	/**	
	 * Collects the non-null sprites of the parts into outList.
	 * @return number of sprites written to {@code outList}
	 */
	public final int collectActiveSprites (BattleUnit[] outList) {
		int count = 0;
		// Only the parts are collected, so out needs room for parts.length sprites.
		for (int i = 0; i < parts.length; i++) {
			SpriteEntry entry = parts [i];
			BattleUnit sprite = entry.sprite;
			if (sprite != null) {
				outList [count++] = sprite;
			}
		}
		return count;
	}

	/**
	 * Recomputes the screen positions of both side slots and every part from the current Game
	 * size.
	 */
	public final void update () {
		left.scaleToScreen();
		right.scaleToScreen();
		for (int i = 0; i < parts.length; i++) {
			parts [i].scaleToScreen();
		}
	}
}
