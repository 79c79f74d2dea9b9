package game;

import app.logging.ParcelCodec;
import mojo.Base;
import mojo.DataReader;
import mojo.PooledObject;

/**
 * A category, a localized title and description, and a list of
 * modifier entries read from data.
 */
public final class ModifierSet extends PooledObject {

	public int category;
	public String title;
	public String description;
	public Stats[] entries;

	/**
	 * Apply a Stats entry to a base value.
	 * <p>
	 * Modes:
	 * 0 = replace the value with level
	 * 1 = add level to the value
	 * 2 = multiply the value by level in fixed point
	 *
	 * @param t  the stats
	 * @param value   base value
	 * @return modified value
	 */
	public static int applyModifier(Stats t, int value) {
		// The mode comes from cost. Any mode other than 0 to 2 returns the value unchanged.
		switch (t.cost) {
		case 0:
			value = t.level;
			break;
		case 1:
			value += t.level;
			break;
		case 2:
			value = ParcelCodec.mulFixed(value, t.level);
		}
		return value;
	}

	@Override
	public final void render(DataReader z) {
		// Read order: category byte, title, description, count, then entries that read themselves
		// in sequence.
		category = z.readByte();
		title = Base.NLS(z.readString());
		description = Base.NLS(z.readString());
		int count = z.readIndex();
		entries = new Stats[count];
		for (int i = 0; i < count; i++) {
			Stats t = new Stats();
			t.render(z);
			entries[i] = t;
		}
	}

}
