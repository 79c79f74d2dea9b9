/*
 * A pooled record with a single value, delay, read as one index from the data stream.
 */
package game;

import mojo.DataReader;
import mojo.PooledObject;

/**
 * An entry of a Ranking (data type 27), which keeps its entries in descending delay order.
 */
public final class FrameList extends PooledObject {
    public int delay;

    @Override
    public final void render(DataReader reader) {
        this.delay = reader.readIndex();
    }
}
