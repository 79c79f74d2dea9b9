/*
 * Unit whose load from the data stream builds a list of ListItem entries.
 */
package game;

import mojo.DataReader;

public final class GroupData extends UnitBase {
    public ListItem[] entries;

    @Override
    public final void render(DataReader dataReader) {
        dataReader.readString();
        // Skips a leading string, then reads the count; a count of zero leaves an empty array.
        int count = dataReader.readIndex();
        this.entries = new ListItem[count];
        for (int i = 0; i < count; i++) {
            this.entries[i] = (ListItem) dataReader.readEntry();
        }
    }
}
