/*
 * Reads a name list, then a count of pairs, each a registry code cast to short and a weight cast
 * to byte, into parallel arrays.
 */
package app.text.layout;

import mojo.DataReader;
import mojo.PooledObject;

public final class FontEntry extends PooledObject {

	public String[] names;

	public short[] codes;

	public byte[] weights;

	@Override
	public final void render(final DataReader reader) {
		names = reader.readStringArray();
		final int length = reader.readIndex();
		codes = new short[length];
		weights = new byte[length];
		for (int i = 0; i < length; ++i) {
			codes[i] = (short) reader.readIndex();
			weights[i] = (byte) reader.readByte();
		}
	}

}
