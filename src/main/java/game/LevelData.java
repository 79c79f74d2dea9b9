/*
 * Unit loaded from the data stream as a header entry, a flag word and exactly two stage groups,
 * read in that fixed order.
 */
package game;

import mojo.DataReader;
import mojo.SpriteItem;

public final class LevelData extends UnitBase {
    public TimelinePlayer entryHeader;
    public int flags;
    public SpriteItem label;
    public SpriteGroup[] stages;

    @Override
    public final void render(DataReader dataReader) {
        this.entryHeader = (TimelinePlayer) dataReader.readEntryDirect();
        this.flags = dataReader.readIndex();
        // Reads and discards an index between the flags and the stages; dropping this read would
        // shift both stage reads.
        dataReader.readIndex();
        this.stages = new SpriteGroup[2];
        this.stages[0] = (SpriteGroup) dataReader.readEntryDirect();
        this.stages[1] = (SpriteGroup) dataReader.readEntryDirect();
    }
}
