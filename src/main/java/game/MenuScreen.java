/*
 * Keeps the menu scene in static fields shared by all menu screens. centerCamera fits the backdrop
 * to the screen through the shared camera matrix, so background and camera must be set before it
 * runs. addOverlay adds nothing.
 */
package game;

import app.cloud.AppBase;
import app.core.ObjectList;
import app.geometry.FixedAffine2;
import app.text.layout.TextMetrics;
import mojo.Game;
import mojo.SpriteItem;
import widgets.LayoutParams;

/**
 * The game's AppBase: the menu scene shared by every menu screen (timeline, backdrop, scrolling
 * strip, pulse) and the menu text settings that GameLoader sets after loading.
 */
public final class MenuScreen extends AppBase {
    public static TextMetrics canvas;
    public static LayoutParams layout;
    public static TimelinePlayer resources;
    public static ScrollingBackground sounds;
    public static SpriteItem background;
    public static FixedAffine2 camera;
    public static PulseAnimation transform;

    /**
     * Scales the backdrop to cover the screen, keeping its aspect ratio, and centres it.
     */
    public static void centerCamera() {
        // Taking the larger of the two 16.16 ratios makes the image cover the screen. For example,
        // a 1280x720 screen over a 640x480 image gives max(2.0, 1.5) = 2.0.
        int scale = Math.max((Game.width << 16) / background.width, (Game.height << 16) / background.height);
        FixedAffine2 matrix = camera;
        matrix.reset();
        matrix.scaleX = scale;
        matrix.scaleY = scale;
        // Half the gap between the screen size and the scaled size, in 16.16. With the sizes
        // above, y is (720 - 960) / 2 = -120 pixels, so the overflow is cropped equally top and
        // bottom.
        matrix.translateX = (Game.width << 16) - scale * background.width >> 1;
        matrix.translateY = (Game.height << 16) - scale * background.height >> 1;
    }

    @Override
    public final void addOverlay(ObjectList overlays) {
    }
}
