/*
 * List entry that reads only the fields its parent class reads.
 */
package game;

import mojo.DataReader;

public final class PlainElement extends ListItem {

    @Override
    public final void render(DataReader src) {
        super.render(src);
    }
}
