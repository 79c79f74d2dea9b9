/*
 * Plain tile record: a start row and column with spans, padding, weight, an owning item and a cell
 * view, plus a shared static slot order table.
 */
package game;

import graphics.DisplayItem;
import mojo.Base;

public final class TileState extends Base {
    public static final int[] slotOrder = {0, 1, 4, 5, 3};
    public int startRow;
    public int startCol;
    public int rowSpan;
    public int colSpan;
    public int padding;
    public int weight;
    public ItemInfo owner;
    public DisplayItem cellView;
}
