/*
 * Holds shared static UI configuration (fonts, colors, spacings and sizes) for the menu
 * activities, plus the factory that assembles icon-and-text menu items. The constructor publishes
 * the newest subclass instance in a static field. MainMenuActivity casts that instance to
 * MenuScreen, and its onShow records the visible menu on it. Subclasses must implement addOverlay.
 */
package app.cloud;

import app.core.ObjectList;
import app.text.layout.TextMetrics;
import mojo.PooledObject;
import mojo.SpriteItem;
import widgets.ImageView;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.RootContainer;

public abstract class AppBase extends PooledObject {
    public static int tickStep;
    public static TextMetrics normalFont;
    public static TextMetrics boldFont;
    public static int columnWidth;
    public static int frameCount;
    public static int frameRate;
    public static int timeLimit;
    public static int selectedColor;
    public static int textColor;
    public static TextMetrics titleFont;
    public static TextMetrics bodyFont;
    public static int dimColor;
    public static int shadowColor;
    public static int borderWidth;
    public static int iconSize;
    public static int animFrames;
    public static int animSpeed;
    public static int pressDelay;
    public static int[] itemOrder;
    public static String[] itemLabels;
    public static int repeatDelay;
    public static int scrollStep;
    public static int hintWidth;
    public static int itemSpacing;
    public static int padding;
    public static int rowHeight;
    public static int accentColor;
    public static TextMetrics labelFont;
    public static int menuWidth;
    public static int listIndent;
    public static int marginTop;
    public static int gapLarge;
    /**
     * Holds the last constructed subclass, since each new AppBase replaces it. renderScene casts
     * it to MenuScreen, so the live instance must be a MenuScreen while menus draw.
     */
    public static AppBase instance;
    public static TextMetrics defaultFont;
    public static TextMetrics highlightFont;
    public static TextMetrics disabledFont;
    public static TextMetrics footerFont;
    public static TextMetrics headerFont;
    public static TextMetrics iconFont;
    public static TextMetrics captionFont;
    public static int textSize;
    public static int pageTicks;
    public static int cursorSize;
    public static int cursorOffset;
    public static int keyMask;
    public static int gapSmall;
    public static int maxItems;
    public static int fadeTimer;
    public static int marginLeft;
    public static int lineSpacing;
    public static int hintHeight;
    public static TextMetrics accentFont;
    public static TextMetrics emphasisFont;
    public static String titleText;
    public static int separatorColor;
    public static int hintText;
    public static int trialMode;
    // Manifest image ids of the startup logo and the loading picture; the splash shows them
    // before any data is loaded.
    public static int splashImage = 0;
    public static int loadingImage = 61;
    /**
     * MainMenuActivity.onShow sets this to the activity being shown. renderScene reads its
     * layoutDirty flag and its current screen.
     */
    public MainMenuActivity menu;

    // Builds a menu item; with border 2 the text is placed before the icon.
    public static RootContainer createItem(
        String title, SpriteItem icon, int selector, int border, int itemHeight) {
        RootContainer item = new RootContainer();
        item.layout = new LinearLayout2(8, 1);
        LayoutParams margins = LayoutParams.withGravity(border, itemHeight);
        // The same pageTicks value pads all four sides of the item.
        int vertical = pageTicks + 0;
        margins.marginLeft = vertical;
        margins.marginRight = vertical;
        margins.marginTop = pageTicks;
        margins.marginBottom = pageTicks;
        item.margins = margins;
        // The icon view and the label share one cached LayoutParams object from the (1, 4) slot,
        // so editing it changes every item built here.
        LayoutParams labelParams = MainMenuActivity.getBorderGraphic(1, 4);
        // Any border value other than 2 puts the icon first. A null title or icon is skipped, so
        // both null yields an empty item. selector tints both the icon and the text.
        if (border != 2) {
            if (icon != null) {
                ImageView iconView = new ImageView();
                iconView.margins = labelParams;
                iconView.image = icon;
                iconView.color = selector;
                item.addChild(iconView);
            }
            if (title != null) {
                MainMenuActivity.addTextItem(selector, title, highlightFont, item, labelParams);
            }
        } else {
            if (title != null) {
                MainMenuActivity.addTextItem(selector, title, highlightFont, item, labelParams);
            }
            if (icon != null) {
                ImageView iconView = new ImageView();
                iconView.margins = labelParams;
                iconView.image = icon;
                iconView.color = selector;
                item.addChild(iconView);
            }
        }
        return item;
    }

    /**
     * Constructing any subclass makes it the global instance read through AppBase.instance.
     */
    public AppBase() {
        instance = this;
    }

    public abstract void addOverlay(ObjectList overlays);

}
