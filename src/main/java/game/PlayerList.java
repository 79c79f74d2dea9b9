package game;

import mojo.DataReader;
import mojo.PooledObject;

public final class PlayerList extends PooledObject {
    public int selected;
    public LevelData2[] items;

    @Override
    public final void render(DataReader dataReader) {
        // selected is -1 when the leading bit is clear. Otherwise one byte follows with the index.
        this.selected = dataReader.readBit() ? dataReader.readByte() : -1;
        int readIndex = dataReader.readIndex();
        this.items = new LevelData2[readIndex];
        // Entries are read in order, and each one consumes its own data from the same reader.
        for (int i = 0; i < readIndex; i++) {
            LevelData2 levelData2 = new LevelData2();
            levelData2.render(dataReader);
            this.items[i] = levelData2;
        }
    }
}
