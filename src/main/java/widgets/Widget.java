package widgets;

import mojo.Bounds;
import mojo.EventDispatcher;
import mojo.Game;
import mojo.GlPrimitives;
import mojo.Platform;

/**
 * Basic tree component which receives/dispatches pointer messages, as well as renders onto the view pipeline.
 * <p/>
 * Also provide layout facilities.
 */
public class Widget extends EventDispatcher {

    /**
     * A shared default instance.
     */
    public LayoutParams margins = LayoutParams.ZERO;

    public Container parent;

    public Widget nextToUpdate;

    public int eventId;

    /** Set while a press that started on this widget is in progress. */
    public boolean armed;

    public boolean clickable;

    public boolean visible = true;

    /** Position on the parent, in pixels. */
    public short left, top;

    /** Size in pixels. */
    public short width, height;

    public int layers = 1;

    // time of the last press, drives the press highlight
    public int pressTime;

    public void onResize() {}

    public void onPress(int winX, int winY) {
        // The assignment is deliberate: armed takes the value of clickable, and pressTime is set
        // only for clickable widgets.
        if (armed = clickable) {
            pressTime = Game.now;
        }
    }

    public void onPointerMove(int wX, int wY) {}

    public void onRelease(int wX, int wY) {
        // armed is cleared on every release; the event fires only if the release is inside the
        // bounds.
        if (armed) {
            armed = false;
            if (containsPoint(wX, wY)) {
                dispatchEvent(eventId, null);
            }
        }
    }

    /** Returns the widget that receives events at the given point. */
    public Widget getChildAt(int winX, int winY) {
        return this;
    }

    // callbacks
    public void onKeyUp(int key) {
    }

    public void onChar(char c) {}

    public void onKey(int kcode) {
        // enter
        if (kcode == 13) {
            dispatchEvent(eventId, null);
        }
    }

    public void measure(Bounds outSize, int maxW, int maxH) {
    }

    public void paint() {}

    /**
     * 1 << 13 is 0x2000. Keys of 31 and above are rejected before the shift.
     */
    public boolean acceptsKey(int key) {
        // only enter (13) by default
        return key < 31 && (1 << key & 0x2000) != 0;
    }

    // draws the press highlight: a bar with rounded ends that grows from the centre
    public final void drawPressHighlight() {
        HighlightCaps cursor = highlightCaps;

        int duration = Game.now - pressTime;
        // The highlight stays for 7 * 24 = 168 ticks after the press time. Its width grows
        // linearly over 96 ticks: width 100 at 48 ticks gives wid 25.
        if (armed || duration <= 7 * (768 / 32)) {
            int left = this.left;
            int top = this.top + insetTop;
            int height = this.height;
            int scale = Math.min(duration, 32 * 3);
            int halfWidth = this.width / 2;
            int wid = halfWidth * scale / (32 * 3);

            // Nothing is drawn on a frame where the caps are being rebuilt.
            if (cursor.shapes.builtHeight != height) {
                // the end caps are rebuilt for the new height
                cursor.size = height;
                Platform.addPending(
                        cursor
                );
            } else {
                int x0 = left + halfWidth - wid;
                int x1 = wid * 2 + x0;
                int color = 0x111111;
                GlPrimitives.drawQuad(color, x0, top, x1 - x0, height);
                cursor.shapes.draw(x0, top, -1);
                cursor.shapes.draw(x1, top, +1);
            }
        }
    }

    public static int visibleLayers = -1;

    public static final HighlightCaps highlightCaps = new HighlightCaps();
    public static int insetTop;
    public static final Bounds boundsScratch = new Bounds();

    public void setBounds(int i, int j, int w, int h) {
        // The casts to short wrap values outside the short range.
        this.left = (short) i;
        this.top = (short) j;
        this.width = (short) w;
        this.height = (short) h;
        onResize();
    }

    public final Bounds getBounds() {
        // Returns the shared scratch, overwritten by the next call. right and bottom hold width
        // and height, not edges.
        Bounds bounds = boundsScratch;
        bounds.left = this.left;
        bounds.top = this.top;
        bounds.right = this.width;
        bounds.bottom = this.height;
        return bounds;
    }

    public final boolean containsPoint(int winX, int winY) {
        return winX >= left && winX < left + width && winY >= top && winY < top + height;
    }

    public int getHeight() {
        return height;
    }

    public void update() {
    }

    public void fitToChildren() {
    }

}
