/*
 * Pooled unit pairing a localized label with a scene node widget. render loads both from the data
 * stream and puts the widget on layer 1, while init clones a prototype's label and takes a fresh
 * widget copy. onStart adds the widget to BattleScreen layer 1 when it is visible, and onTick
 * keeps the unit's box fields on the widget's position.
 */
package game;

import mojo.Base;
import mojo.DataReader;
import mojo.PooledObject;

public class ListItem extends UnitBase {
    public String label;
    public SceneNode widget;

    static {
        new ListItem();
    }

    @Override
    public final void init(PooledObject poolable) {
        ListItem listItem = (ListItem) poolable;
        this.label = listItem.label;
        // Each copy gets its own widget from createNew, so release frees this copy's widget and
        // not the prototype's.
        this.widget = (SceneNode) listItem.widget.createNew();
        copyFrom(listItem);
    }

    @Override
    public final PooledObject allocate() {
        return new ListItem();
    }

    @Override
    public void render(DataReader dataReader) {
        this.label = Base.NLS(dataReader.readString());
        this.widget = (SceneNode) dataReader.readEntry();
        this.widget.layer = 1;
    }

    @Override
    public final void release() {
        this.widget.release();
        super.release();
    }

    @Override
    public final void onStart() {
        if (this.widget.visible) {
            BattleScreen.addSprite(this.widget, 1);
        }
    }

    @Override
    public final void onStop() {
        this.widget.load();
    }

    // Bounds are a 20x20 box around the widget's fixed-point position
    @Override
    public final void onTick() {
        // Example: widget.x of 0x640000 is 100 in 16.16, giving left 90 and right 110; hitPoints,
        // armor, delay and facing hold left, top, right and bottom.
        int x = this.widget.x >> 16;
        int y = this.widget.y >> 16;
        this.hitPoints = x - 10;
        this.armor = y - 10;
        this.delay = x + 10;
        this.facing = y + 10;
    }
}
