/*
 * Reads a list entry from a stream: the base fields, then width, height, kind2 and a localized
 * label, then an icon entry and an icon index, each read only when the bit before it is set.
 */
package game;

import mojo.Base;
import mojo.DataReader;

public final class Button extends ListItem {

    public int width;
    public int height;
    public int kind2;
    public int index;
    public String label2;
    public Message icon;
    public int selected = -1;
    public int iconIndex;

    @Override
    public final void render(DataReader src) {
        super.render(src);
        width = src.readIndex();
        height = src.readIndex();
        kind2 = src.readByte();
        label2 = Base.NLS(src.readString());
        if (src.readBit()) {
            icon = (Message) src.readEntryDirect();
        }
        if (src.readBit()) {
            iconIndex = src.readByte();
        }
    }
}
