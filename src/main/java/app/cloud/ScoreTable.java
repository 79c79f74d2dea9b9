package app.cloud;

import graphics.Font;
import mojo.EventDispatcher;
import widgets.BoxLayout;
import widgets.Label;
import widgets.LayoutParams;
import widgets.Panel;
import widgets.ScrollPanel;
import widgets.Widget;

/**
 * Holds the layout parameters shared by every row and turns tab clicks into board selection
 * events.
 */
public final class ScoreTable extends EventDispatcher {
    public LayoutParams rowPadding;
    public BoxLayout rowLayout;
    public LayoutParams rowParams;
    public LayoutParams rankParams;
    public LayoutParams nameParams;
    public LayoutParams scoreParams;
    public BoxLayout nameLayout;
    public ScoreBoardData data;
    public ScrollPanel list;

    public static Label addLabel(int color, String text, Font font, Panel parent, LayoutParams params) {
        Label label = new Label();
        label.params = params;
        label.setText(text, font);
        label.color = color;
        parent.add(label);
        return label;
    }

    @Override
    public final void handleEvent(int event, Object source, Object arg) {
        // Id 0x301 gives event 1 and board 3. The arithmetic shift keeps the sign of negative
        // board ids.
        int id = ((Widget) source).id;
        // Low byte is the event, the upper bits the board id
        dispatchEvent(id & 0xff, new Integer(id >> 8));
    }
}
