package game;

import mojo.DataReader;

public final class GroupData extends UnitBase {
    public ListItem[] entries;

    @Override
    public final void render(DataReader dataReader) {
        // The leading string is read only to advance the reader and is discarded.
        dataReader.readString();
        int readIndex = dataReader.readIndex();
        this.entries = new ListItem[readIndex];
        for (int i = 0; i < readIndex; i++) {
            this.entries[i] = (ListItem) dataReader.readEntry();
        }
    }
}
