/*
 * Holds one panel's state: its pixel size, a flag set choosing optional parts, a level icon and
 * four text builders created when the panel is constructed.
 */
package game;

import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.SpriteItem;

/**
 * The campaign map's node information panel: size, shown parts (flag 1 cost, 2 level), level icon
 * and texts.
 */
public final class ColorSet {
    public int width;
    public int height;
    public int flags;
    public SpriteItem levelIcon;
    public TextBuilder title = TextMetrics.registry[0].createBuilder();
    /**
     * The description uses text metrics entry 5, while the title, cost and level texts share entry
     * 0.
     */
    public TextBuilder description = TextMetrics.registry[5].createBuilder();
    public TextBuilder costText = TextMetrics.registry[0].createBuilder();
    public TextBuilder levelText = TextMetrics.registry[0].createBuilder();
}
