/*
 * Pooled record holding a byte-sized count and a short array, both read from a stream by render.
 */
package game;

import mojo.DataReader;
import mojo.PooledObject;

public final class ShortArrayPacket extends PooledObject {

    public int count;
    public short[] shorts;

    public ShortArrayPacket() {
    }

    @Override
    public final void render(DataReader in) {
        count = in.readByte();
        shorts = in.readShortArray();
    }
}
