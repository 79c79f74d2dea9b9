/*
 * setup fills in the position, tick range and text; onStart places the text each frame, onResume
 * counts ticks and closes the banner, and BattleScreen's phase 13 waits for isOpen to turn false.
 */
package game;

import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.Base;

/**
 * The end-of-battle banner opened by a leader's death: it names the winning side above the dead
 * leader for end - start ticks, then closes, and the battle ends.
 */
public final class ActionMenu extends UnitBase {
    public int side;
    public int x;
    public int y;
    public int counter;
    public int end;
    public boolean open;
    public TextBuilder text;

    public final boolean isOpen() {
        return this.open;
    }

    /**
     * side is the losing side; x and y are pixels.
     */
    public final void setup(int side, int x, int y, int start, int end) {
        this.side = side;
        this.x = x;
        this.y = y;
        this.counter = start;
        this.end = end;
        this.open = true;
        if (this.text == null) {
            // The builder is made once and reused, so a later setup only lays out new text.
            this.text = TextMetrics.registry[0].createBuilder();
        }
        // side ^ 1 picks the winner's message: a losing side 0 shows entry 1.
        this.text.layoutString(0, Base.NLS(GameTables.winMessages[side ^ 1]));
    }

    @Override
    public final void onResume() {
        // With start 0 and end 90 the banner closes on the 90th tick.
        if (++this.counter >= this.end) {
            this.open = false;
            BattleScreen.instance.removeCollider(this);
        }
    }

    @Override
    public final void onStart() {
        this.text.setColor(-1);
        this.text.setPosition(this.x, this.y, 16 | 8);
    }
}
