/*
 * Holds the layout parameters shared by every score row and relays tab clicks. Each click's
 * eventId is split into the event in the low byte and the board id above it, and both are then
 * dispatched to listeners.
 */
package app.cloud;

import mojo.EventDispatcher;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.ScrollList;
import widgets.Widget;

public final class ScoreTable extends EventDispatcher {
    public LayoutParams rowPadding;
    public LinearLayout2 rowLayout;
    public LayoutParams rowParams;
    public LayoutParams rankParams;
    public LayoutParams nameParams;
    public LayoutParams scoreParams;
    public LinearLayout2 nameLayout;
    public ScoreBoardData data;
    public ScrollList list;

    @Override
    public final void handleEvent(int event, Object source, Object arg) {
        int id = ((Widget) source).eventId;
        // Low byte is the event, the upper bits the board id
        dispatchEvent(id & 0xff, new Integer(id >> 8));
    }
}
