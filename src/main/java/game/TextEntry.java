/*
 * Pooled text or icon entry whose render reads different data depending on kind, which must be set
 * first.
 */
package game;

import mojo.Base;
import mojo.DataReader;
import mojo.PooledObject;
import mojo.SpriteItem;

public final class TextEntry extends PooledObject {
    public int kind;
    public String text;
    public SpriteItem icon;

    @Override
    public final void render(DataReader dataReader) {
        int i = this.kind;
        // Kinds 22 and 23 read a localized string and 25 a sprite index; any other kind reads
        // nothing.
        if (i == 22 || i == 23) {
            this.text = Base.NLS(dataReader.readString());
        } else if (i == 25) {
            this.icon = SpriteItem.obtain(dataReader.readIndex());
        }
    }
}
