package game;

import mojo.Base;
import mojo.DataReader;
import mojo.PooledObject;

/**
 * Localized name, path and label with raw binary data.
 *
 * <p>Each entry registers itself in a static array by its index;
 * color, the text colour, is looked up from tables by that index.</p>
 */
public final class ResourceEntry extends PooledObject {

	public static ResourceEntry[] entries;
	public int index;
	public int color;
	public String name;
	public String path;
	public String label;
	public byte[] data;

	@Override
	public final void render(DataReader z) {
		// index also selects levelForIndex and the 10-slot entries array, so it must be 0 to 9.
		this.index = z.readByte();
		name = Base.NLS(z.readString());
		path = Base.NLS(z.readString());
		label = Base.NLS(z.readString());
		int length = z.readVarCount();
		byte[] data;
		// Zero length shares EMPTY_BYTES. Otherwise the bytes are copied and the reader's cursor
		// is moved past them.
		if (length == 0) {
			data = DataReader.EMPTY_BYTES;
		} else {
			data = new byte[length];
			System.arraycopy(z.data, z.bytePos, data, 0, length);
			z.bytePos += length;
		}

		this.data = data;
		int level = ItemInfo.levelForIndex[index];
		color = GameTables.mixedPalette[level];
		// The array is created on first use; a later entry with the same index replaces the
		// earlier one.
		if (entries == null) entries = new ResourceEntry[10];
		entries[index] = this;
	}

}
