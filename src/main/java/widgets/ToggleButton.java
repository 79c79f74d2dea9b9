/*
 * Two-state button that draws onImage while checked and offImage otherwise. A release inside its
 * bounds after an armed press, the enter key and handleEvent each flip checked and dispatch event
 * id 1 when it becomes checked and 0 when it becomes unchecked.
 */
package widgets;

import mojo.Bounds;
import mojo.Drawable;
import mojo.SpriteItem;

public final class ToggleButton extends Widget {
    public SpriteItem onImage, offImage;
    /** Mutable toggle state. */
    public boolean checked;

    public ToggleButton() {
        this.clickable = true;
    }

    @Override
    public final void measure(Bounds size, int maxW, int maxH) {
        // The size comes from onImage alone, whichever image is showing.
        final Drawable image = onImage;
        size.left = image.width;
        size.top = image.height;
    }

    @Override
    public final void handleEvent(int type, Object source, Object data) {
        boolean checked = this.checked;
        if (checked != !checked) {
            this.checked = !checked;
            // checked still holds the old state, so !checked is the new state: 1 means now
            // checked.
            dispatchEvent(!checked ? 1 : 0, null);
        }
    }

    @Override
    public final void paint() {
        int left = this.left;
        int top = this.top + insetTop;
        SpriteItem img = checked ? onImage : offImage;
        img.setPosition(left, top, 0);
    }

    @Override
    public final void onKey(int keyCode) {
        // enter
        if (keyCode == 13) {
            boolean checked = this.checked;
            if (checked != !checked) {
                this.checked = !checked;
                dispatchEvent(!checked ? 1 : 0, null);
            }
        }
    }

    @Override
    public final void onRelease(int x, int y) {
        // Toggles only when the press began here (armed) and the pointer is released inside the
        // bounds.
        if (armed) {
            armed = false;
            if (containsPoint(x, y)) {
                boolean checked = this.checked;
                if (checked != !checked) {
                    this.checked = !checked;
                    dispatchEvent(!checked ? 1 : 0, null);
                }
            }
        }
    }
}
