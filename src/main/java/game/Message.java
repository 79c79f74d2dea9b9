/*
 * A pooled list of MessagePage steps, parsed from the stream in one pass, which MessagePopup shows
 * in order.
 */
package game;

import mojo.DataReader;
import mojo.PooledObject;

public final class Message extends PooledObject {
    public int selected;
    public MessagePage[] items;

    @Override
    public final void render(DataReader dataReader) {
        // selected is -1 when the leading bit is clear. Otherwise one byte follows with the index.
        this.selected = dataReader.readBit() ? dataReader.readByte() : -1;
        int count = dataReader.readIndex();
        // A zero count gives an empty array, not null.
        this.items = new MessagePage[count];
        // Entries are read in order, and each one consumes its own data from the same reader.
        for (int i = 0; i < count; i++) {
            MessagePage page = new MessagePage();
            page.render(dataReader);
            this.items[i] = page;
        }
    }
}
