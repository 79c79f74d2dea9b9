/*
 * Base screen type with empty handlers for lifecycle, drawing and input, which subclasses
 * override. Releasing BACK returns to parent through Game.instance.switchScreen. createTransition
 * gives the shared Game.transition the old and next screens, suspends this screen, starts the fade
 * and returns the transition as the current screen.
 */
package mojo;

/**
 * A screen. The frame loop calls onUpdate then onDraw on the current screen.
 */
public class Activity extends PooledObject {
    /**
     * The screen to return to on BACK. When it is null, dispatchBack does nothing.
     */
    public Activity parent;
    public int flags;
    public int maxFrameSeen;

    /** Per-frame update. */
    public void onUpdate() {
    }

    /** Per-frame draw. */
    public void onDraw() {
    }

    /** The screen is shown. */
    public void onShow() {
    }

    /** The screen is hidden. */
    public void onHide() {
    }

    /** The surface changed to w by h pixels. */
    public void onSurfaceChanged(int w, int h) {
    }

    /** Raw multi-touch; true swallows the per-pointer calls. */
    public boolean onInput(int lastMask, int mask, int[] xs, int[] ys) {
        return false;
    }

    /** Pointer pressed. */
    public void onPointerPressed(int x, int y) {
    }

    /** Pointer moved. */
    public void onPointerMoved(int x, int y) {
    }

    /** Pointer released. */
    public void onPointerReleased(int x, int y) {
    }

    /** Key pressed. */
    public void onKeyPressed(int key) {
    }

    /** Key released; 2 is BACK. */
    public void onKeyReleased(int key) {
        if (key == 2) {
            dispatchBack();
        }
    }

    public void onChar(char c) {
    }

    /**
     * Returns the key unchanged, and subclasses can remap codes.
     */
    public int mapKeyCode(int key) {
        return key;
    }

    /** Closes the screen, going back to the one it was entered from. */
    public void dispatchBack() {
        if (parent != null) {
            Game.instance.switchScreen(parent);
        }
    }

    public void onEnter() {
    }

    /** Runs once when the fade-in of this screen has ended. */
    public void onFirstShown() {
    }

    /** Starts the fade from this screen to next and returns the screen that becomes current. */
    public Activity createTransition(Activity next) {
        // All screens share one transition object, so starting a fade overwrites its old and next
        // screens.
        FadeTransition t = Game.transition;
        t.oldScreen = this;
        t.nextScreen = next;
        // Here suspending does nothing, since only setSuspended(false) calls onEnter.
        setSuspended(true);
        t.phase = 1;
        t.start(this, 0, 255, 0);
        return t;
    }

    /** true shows the screen, false hides it. */
    public void setShown(boolean shown) {
        if (shown) {
            onShow();
        } else {
            onHide();
        }
    }

    /** true suspends the screen; false makes it active again, which onEnter hears. */
    public void setSuspended(boolean suspended) {
        if (!suspended) {
            onEnter();
        }
    }
}
