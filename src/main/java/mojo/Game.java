/*
 * Abstract game base holding the global instance, plus static display and timing state and the
 * active screen. Each constructor overwrites instance, so the last game built wins. The static
 * getters read Manifest fields. attachScreen and switchScreen replace the screen with whatever the
 * current screen's createTransition returns.
 */
package mojo;

public abstract class Game extends EventDispatcher {
    public static Game instance;
    public static int startTime;
    public static boolean pausedForResult;
    public static int width;
    public static int height;
    public static int viewWidth;
    public static int frameCount;
    public static int touchScaleY;
    public static int offsetY;
    public static int deviceWidth;
    public static int deviceHeight;
    public static int touchScaleX;
    public static FadeTransition transition;
    public static int now;
    public static int frameTime;
    public static int lastResizeFrame;
    public static int dpi;
    public boolean unsavedChanges;
    public Activity screen;

    public Game() {
        instance = this;
    }

    /**
     * Indexes Manifest.strings directly, so an index outside its range throws.
     */
    public static String getEntry(int idx) {
        return Manifest.strings[idx];
    }

    public static String getTitle() {
        return Manifest.product;
    }

    public static String getAuthor() {
        return Manifest.vendor;
    }

    public static String getVersion() {
        return Manifest.version;
    }

    public abstract PooledObject createSprite(int id);

    public abstract boolean isRunning();

    public abstract void onKeyEvent(int key, boolean down);

    public abstract void update();

    public final void attachScreen(Activity activity) {
        Activity old = this.screen;
        // The outgoing screen becomes the new one's parent before the switch.
        activity.parent = old;
        switchScreen(activity);
    }

    public final void switchScreen(Activity next) {
        Activity from = this.screen;
        // screen must be non-null here unless next is null too; switching to the current screen
        // does nothing.
        if (from == next) return;
        // A FadeTransition returns itself, so it stays the screen until it finishes and assigns
        // the target.
        this.screen = from.createTransition(next);
    }
}
