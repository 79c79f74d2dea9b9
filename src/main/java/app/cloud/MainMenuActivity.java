/*
 * Base activity for the widget menus. It builds a full-screen FocusContainer through the
 * buildContent and addExtraItems hooks, draws the shared animated backdrop beneath it, and routes
 * input to it. Keyboard navigation uses shared state: a selection inside currentBox, the list
 * arranged by layoutItems; focus cycling through widgets registered with addFocusItem; and keys 7
 * and 8, which press the clickable item in the lower-left or lower-right half. A key acts in two
 * steps: the press is claimed and remembered in lastKeyCode, and the matching release performs it.
 * showTitledScreen swaps in an overlay screen, and popScreen leaves it.
 */
package app.cloud;

import app.core.ObjectList;
import app.geometry.FixedAffine2;
import app.codec.CodecUtil;
import app.text.layout.TextMetrics;
import game.MenuScreen;
import game.PulseAnimation;
import game.ScrollingBackground;
import game.TimelinePlayer;
import game.TintedPanel;
import game.VoiceManager;
import graphics.DisplayItem;
import util.ByteArrayUtil;
import mojo.Activity;
import mojo.Bounds;
import mojo.Drawable;
import mojo.EventListener;
import mojo.Game;
import mojo.GlPrimitives;
import mojo.GlRenderer;
import mojo.PooledObject;
import mojo.Platform;
import mojo.SpriteItem;
import widgets.Container;
import widgets.FocusContainer;
import widgets.Label;
import widgets.Layout;
import widgets.LayoutParams;
import widgets.LinearLayout;
import widgets.Overlay;
import widgets.OverlayLayout;
import widgets.RootContainer;
import widgets.Slider;
import widgets.Widget;

public class MainMenuActivity extends Activity {
    /**
     * The list whose RootContainer children carry the keyboard selection. When null, the selection
     * keys are not handled.
     */
    public Container currentBox;
    /**
     * Created lazily. Its content field holds the screen it covers.
     */
    public Overlay menuHolder;
    public FocusContainer currentScreen;
    /**
     * Widgets in keyboard focus order; null until addFocusItem is first called.
     */
    public ObjectList focusList;
    /**
     * Set by layoutItems. While true, renderScene draws the scrolling strip sized to the menu.
     */
    public boolean layoutDirty;
    /**
     * lastKeyCode is the key whose press was claimed, or -1 once a release has acted on it.
     * idleStartTime is the Game.now value from the last showTitledScreen call.
     */
    public int lastKeyCode = -1, idleStartTime;

    /**
     * An empty fallback screen shared by every instance.
     */
    public static FocusContainer defaultScreen;

    public static Container addContainer(Container parent, Layout layout, LayoutParams margins) {
        Container box;
        box = new Container();
        box.layout = layout;
        box.margins = margins;
        parent.addChild(box);
        return box;
    }

    public static void addLabel(String text, TextMetrics font, Container container, LayoutParams margins) {
        Label label = new Label();
        label.setContent(text, font);
        // Plain labels always get this fixed color, unlike addTextItem, which takes a color.
        label.textColor = -4945;
        label.margins = margins;
        container.addChild(label);
    }

    public static Label addTextItem(int color, String text, TextMetrics font, Container container,
            LayoutParams margins) {
        Label label = new Label();
        label.margins = margins;
        label.setContent(text, font);
        label.textColor = color;
        container.addChild(label);
        return label;
    }

    public static Label addScrollingText(int color, String text, TextMetrics font, Container container,
            LayoutParams margins) {
        Label label = new Label();
        label.margins = margins;
        label.setContent(text, font);
        label.textColor = color;
        // Only the first switch to masked sets cachedWidth to Integer.MAX_VALUE and marks the
        // label dirty. A label that is already masked is left alone.
        if (!label.masked) {
            label.masked = true;
            label.cachedWidth = 0x7fffffff;
            label.dirty = true;
        }
        container.addChild(label);
        return label;
    }

    public static void setBoxLayout(Container container, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        LayoutParams params = new LayoutParams();
        params.gravityX = 5;
        params.gravityY = 5;
        params.paddingLeft = paddingLeft;
        params.paddingTop = paddingTop;
        params.paddingRight = paddingRight;
        params.paddingBottom = paddingBottom;
        container.margins = params;
    }

    /**
     * Integer math truncates; e.g. 33 percent of 799 is 26367 / 100 = 263.
     */
    public static int percentOfWidth(int percent) {
        return Game.width * percent / 100;
    }

    public final void layoutItems(Container container) {
        // Marks the menu so renderScene draws the strip behind it.
        layoutDirty = true;
        Container simpleMenu= container;
        int itemMinHeight = AppBase.defaultFont.lineHeight() * 3 / 2;
        int itemMaxHeight = AppBase.defaultFont.lineHeight() * 2;
        int childCount = simpleMenu.childCount;
        int maxItemWidth = 0;
        for (int i1 = 0; i1 < childCount; ++i1) {
            // Every child must be a TintedPanel, as made by addListItem, whose tintSeed holds its
            // label's measured width.
            TintedPanel child = (TintedPanel) simpleMenu.children[i1];
            maxItemWidth = Math.max(child.tintSeed, maxItemWidth);
        }
        // Row height is the screen height minus 56, split over the children and passed to clamp
        // with 1.5 and 2 line heights as bounds. E.g. height 600, 5 children and line height 20
        // give 108, held to 40. The container needs at least one child, since zero children
        // divides by zero.
        int itemHeight = ByteArrayUtil.clamp((Game.height - 16 - 40) / childCount, itemMinHeight, itemMaxHeight);
        maxItemWidth += 20;
        LayoutParams borderParams = LayoutParams.withGravity(2, 3);
        borderParams.paddingLeft = 16;
        borderParams.paddingBottom = 0;
        borderParams.paddingTop = 0;
        // The box is the widest label plus 90 wide and exactly one row per child tall.
        borderParams.maxWidth = 70 + maxItemWidth;
        borderParams.widthMode = 0;
        borderParams.maxHeight = itemHeight * childCount;
        borderParams.heightMode = 0;
        Container containerA = simpleMenu;
        containerA.margins = borderParams;
        currentBox = simpleMenu;
        // Makes the first child the starting keyboard selection.
        selectIndex(0);
    }

    public static void playClickSound() {
        VoiceManager.playNext();
    }

    public final void addHelpButton(Container container) {
        RootContainer item = AppBase.createItem((String) null, SpriteItem.obtain(41), -1, 1, 4);
        item.eventId = 1;
        item.addListener(this);
        container.addChild(item);
    }

    public final RootContainer addButton(FocusContainer parent, int eventId, String label, SpriteItem icon, int iconColor) {
        RootContainer item = AppBase.createItem(label, icon, iconColor, 1, 4);
        item.eventId = eventId;
        item.addListener(this);
        parent.addChild(item);
        return item;
    }

    public final RootContainer addListItem(Container container, EventListener listener, int eventId, String label) { 
        TintedPanel item = new TintedPanel();
        item.eventId = eventId;
        item.addListener(listener);
        item.margins = LayoutParams.FILL;
        Label labelItem = addTextItem(AppBase.textSize, label, AppBase.defaultFont, item, MenuScreen.layout);
        labelItem.alignment = 34;
        item.tintSeed = AppBase.defaultFont.measureWidth(label);
        container.addChild(item);
        return item;
    }

    public final void addFocusItem(Widget widget) {
        if (focusList == null) {
            focusList = new ObjectList(8);
        }
        focusList.add(widget);
    }

    public final Slider addSlider(Container container, int progress, SpriteItem thumbIcon, SpriteItem trackIcon) {
        Slider slider = new Slider();
        slider.eventId = 3;
        slider.padX = 0;
        slider.padY = 16;
        slider.maxValue = 10;
        slider.setValue(progress);
        slider.thumbView = thumbIcon;
        slider.fillView = trackIcon;
        slider.addListener(this);
        container.addChild(slider);
        return slider;
    }

    public final RootContainer addCommandButton(Container container, int eventId, String label, SpriteItem icon) {
        RootContainer item = AppBase.createItem(label, icon, -1, 2, 4);
        item.eventId = eventId;
        item.addListener(this);
        container.addChild(item);
        return item;
    }

    /**
     * The screen fills the display. The content column becomes the first child once buildContent
     * has filled it, and renderScene reads that child's maxWidth. Extra items follow it, and
     * onResize runs once all children are in place.
     */
    public final FocusContainer buildScreen() {
        FocusContainer focus = new FocusContainer();
        focus.layout = new OverlayLayout();
        focus.setBounds(0, 0, Game.width, Game.height);
        Container parent = new Container();
        parent.layout = LinearLayout.VERTICAL;
        parent.margins = LayoutParams.FILL;
        buildContent(focus, parent);
        focus.addChild(parent);
        addExtraItems(focus);
        focus.onResize();
        return focus;
    }

    public void buildContent(FocusContainer focus, Container parent) {
        // Subclasses must override this; the base version throws a NullPointerException.
        throw null;
    }

    public void addExtraItems(FocusContainer focus) {}

    public void onItemChosen(int eventId) {}

    public void renderScene() {
        MenuScreen menuScreen = (MenuScreen) AppBase.instance;

        // Timeline nodes are drawn before the strip and the pulse animation.
        for (int i = 0; i < MenuScreen.resources.nodes.length; ++i) {
            MenuScreen.resources.nodes[i].draw();
        }

        MenuScreen.background.setMatrix(MenuScreen.camera);
        if (menuScreen.menu.layoutDirty) {
            FocusContainer screen = menuScreen.menu.currentScreen;
            // The strip is stretched to 40 past the maxWidth of the screen's first child.
            int minX = screen.children[0].margins.maxWidth;
            MenuScreen.sounds.setStretch(minX + 40);
            ScrollingBackground background = MenuScreen.sounds;
            GlRenderer.setVertexBuffer(background.mesh, 0);
            FixedAffine2 affine = background.scrollMatrix;
            int translateX = background.screenOffset;
            // Texture A is offset vertically by scrollX minus scrollStart and texture B by minus
            // scrollX, both shifted by screenOffset horizontally. A color of -1 sets all 32 bits,
            // while 16777215 leaves the top byte zero.
            int translateY = background.scrollX - background.scrollStart;
            affine.translateX = translateX;
            affine.translateY = translateY;
            GlRenderer.setTransform2DFixed(affine);
            GlRenderer.setColor(-1);
            GlRenderer.setTexture(background.textureA);
            GlRenderer.drawArrays(5, 0, 4);
            affine = background.scrollMatrix;
            translateX = background.screenOffset;
            translateY = 0x0 - background.scrollX;
            affine.translateX = translateX;
            affine.translateY = translateY;
            GlRenderer.setTransform2DFixed(affine);
            GlRenderer.setColor(16777215);
            GlRenderer.setTexture(background.textureB);
            GlRenderer.drawArrays(5, 0, 4);
            // scrollX advances by scrollLimit each frame and wraps at scrollSpan; e.g. span 256,
            // step 3: 255 becomes 2.
            background.scrollX = (background.scrollX + background.scrollLimit) % background.scrollSpan;
        }
        // The pulse animation advances and draws only while it has frames left.
        if (MenuScreen.transform.hasMore()) {
            MenuScreen.transform.advance();
            MenuScreen.transform.draw();
        }
    }

    /**
     * Returns true when the key is consumed. The caller passes repeat as true for a press and
     * false for a release, and the value is recomputed below.
     */
    public final boolean handleKeyPress(int action, boolean repeat) {
        boolean consumed;

        if (!hasKeyboard) return false;

        // After this line, repeat means "perform the action". It is false for every press. For a
        // release it is true only if the last claimed press was the same key.
        repeat = !repeat && lastKeyCode == action;
        consumed = false;

        if (currentBox != null) {
            if (!repeat) {
                // On a press, keys 9, 10 and 13 (the bits of 0x2600) are claimed for the
                // selection; other keys fall through.
                if ((1 << action & 0x2600) == 0) {
                    consumed = false;
                }
                else {
                    consumed = true;
                }
            } else {
                switch (action) {
                    case 13:
                        // Key 13 activates the selected item through handleEvent. The key is
                        // consumed even when nothing is selected.
                        int index2 = findSelectedIndex();
                        if (index2 != -1) {
                            Widget widget = currentBox.children[index2];
                            handleEvent(widget.eventId, widget, null);
                        }
                        consumed = true;
                        break;

                    case 10:
                        // Key 10 moves to the next visible RootContainer after the selection, and
                        // key 9 below moves to the previous one; at either end the selection
                        // stays. With nothing selected, key 10 starts scanning at index 0, while
                        // key 9 begins at -2 and finds nothing.
                        index2 = findSelectedIndex() + 1;
                        for (; index2 >= 0 && index2 < currentBox.childCount; index2++) {
                            Widget widget2 = currentBox.children[index2];
                            if ((widget2 instanceof RootContainer) && widget2.visible) {
                                break;
                            }
                        }
                        if (index2 < 0 || index2 >= currentBox.childCount) {
                            index2 = -1;
                        }
                        if (index2 != -1) {
                            playClickSound();
                            selectIndex(index2);
                        }
                        consumed = true;
                        break;

                    case 9:
                        index2 = findSelectedIndex() - 1;
                        for (; index2 >= 0 && index2 < currentBox.childCount; index2--) {
                            Widget widget2 = currentBox.children[index2];
                            if ((widget2 instanceof RootContainer) && widget2.visible) {
                                break;
                            }
                        }
                        if (index2 < 0 || index2 >= currentBox.childCount) {
                            index2 = -1;
                        }
                        if (index2 != -1) {
                            playClickSound();
                            selectIndex(index2);
                        }
                        consumed = true;
                        break;
                }
            }
        }
        if (!consumed && focusList != null) {
            // Focus cycling applies only when the focused widget does not accept the key itself.
            // currentScreen.focused must be non-null here.
            if (!currentScreen.focused.acceptsKey(action)) {
                int direction = 0;
                if (action == 9) {
                    direction = -1;
                } else if (action == 10) {
                    direction = 1;
                }
                if (direction != 0) {
                    if (repeat) {
                        int idx = -1;
                        for (int j = 0; j < focusList.size; j++) {
                            if (currentScreen.focused == focusList.elements[j]) {
                                idx = j;
                                break;
                            }
                        }
                        // A focus not found in the list jumps to element 0. Otherwise the index
                        // moves one step and wraps; e.g. size 3, index 0 and direction -1 give (-1
                        // + 3) % 3 = 2.
                        idx = idx == -1 ? 0 : idx + direction;
                        idx = (idx + focusList.size) % focusList.size;
                        currentScreen.setFocused((Widget) focusList.elements[idx]);
                        playClickSound();
                    }
                    consumed = true;
                }
            }
        }
        if (!consumed) {
            // The action < 32 test is needed because Java masks shift counts to five bits. Key 7
            // takes the lower-left item and key 8 the lower-right one, and its event is sent only
            // on the acting release.
            if (action < 32 && (1 << action & 0x180) != 0) {
                RootContainer hit;
                if (action == 7) {
                    hit = findItemOnSide(true);
                } else {
                    hit = findItemOnSide(false);
                }
                if (hit != null) {
                    if (repeat) {
                        hit.dispatchEvent(hit.eventId, null);
                    }
                    consumed = true;
                }
            }
            if (!consumed) {
                return false;
            }
        }
        // A claimed press is remembered for its release. An acting release clears it, so a second
        // release does nothing.
        lastKeyCode = repeat ? -1 : action;
        return true;
    }

    /**
     * Returns the first clickable RootContainer child whose left edge lies in the requested half
     * and whose top is below the vertical middle. E.g. on an 800x480 screen, left 100 and top 300
     * count as lower-left.
     */
    public final RootContainer findItemOnSide(boolean leftSide) {
        int halfWidth = Game.width / 2;
        int halfHeight = Game.height / 2;
        for (int i = 0; i < currentScreen.childCount; ++i) {
            Widget widget = currentScreen.children[i];
            if (widget instanceof RootContainer && ((RootContainer) widget).clickable) {
                Bounds bounds = ((RootContainer) widget).getBounds();
                boolean onLeft = bounds.left < halfWidth;
                if (leftSide == onLeft && bounds.top > halfHeight) {
                    return (RootContainer) widget;
                }
            }
        }
        return null;
    }

    /**
     * Returns the index of the first selected RootContainer in currentBox, or -1. currentBox must
     * be non-null.
     */
    public final int findSelectedIndex() {
        for (int i = 0; i < currentBox.childCount; i++) {
            Widget widget = currentBox.children[i];
            if (widget instanceof RootContainer && ((RootContainer) widget).selected) {
                return i;
            }
        }
        return -1;
    }

    public final void popScreen() {
        // Acts only when the overlay is showing. It returns to the screen the overlay covered, or
        // to the shared default when it covered none.
        if (currentScreen == menuHolder) {
            currentScreen = menuHolder.content != null ? menuHolder.content : defaultScreen;
        }
    }

    public final void focusFirstItem() {
        if (focusList != null) {
            // Focuses element 0, so the order of addFocusItem calls decides the starting focus.
            currentScreen.setFocused((Widget) focusList.elements[0]);
        }
    }

    public final void selectIndex(int targetIndex) {
        if (currentBox == null) {
            return;
        }
        for (int i = 0; i < currentBox.childCount; ++i) {
            Widget widget = currentBox.children[i];
            if (widget instanceof RootContainer) {
                // Only the target index becomes selected. A target of -1 or past the end clears
                // every selection.
                boolean isSelected = i == targetIndex;
                if (((RootContainer) widget).selected != isSelected) {
                    ((RootContainer) widget).selected = isSelected;
                }
            }
        }
    }

    public final void showTitledScreen(String displayText, boolean busy) {
        if (menuHolder == null) {
            menuHolder = new Overlay(AppBase.disabledFont);
        }
        Overlay holder = menuHolder;
        FocusContainer screen = currentScreen;
        // The covered screen is recorded only when the overlay is not already showing, so a second
        // call keeps the original.
        if (screen != holder) {
            holder.content = screen;
        }
        // The text is re-wrapped to 80 percent of the screen width and laid out again only when it
        // differs from the current title.
        if (!Platform.equalsSafe(holder.title, displayText)) {
            int maxWidth = Game.width * 80 / 100;
            displayText = holder.painter.wrapText(maxWidth, displayText);
            holder.title = displayText;
            if (holder.titleText == null) {
                holder.titleText = holder.painter.createBuilder();
            }
            holder.titleText.layoutString(16, holder.title);
        }
        idleStartTime = Game.now;
        // Removing before the optional re-add means a busy overlay does not report events to this
        // activity.
        menuHolder.removeListener(this);
        if (!busy) {
            // Moving the start back by the whole window makes dispatchBack's guard false at once.
            // While busy, back is ignored for 3 * 3600 units of Game.now.
            idleStartTime -= 3 * 3600;
            menuHolder.addListener(this);
        }
        FocusContainer screenToShow = menuHolder;
        currentScreen = screenToShow != null ? screenToShow : defaultScreen;
    }

    public void ensureScreen() {
        // Replaces any current screen with a freshly built one.
        currentScreen = buildScreen();
    }

    @Override
    public final void onEnter() {
        boolean previousKeyboardState = hasKeyboard;
        // Keyboard mode is on when setting 4 or 3 is set. Focus moves to the first item only on a
        // switch from off to on.
        hasKeyboard = Platform.isSettingSet(4) || Platform.isSettingSet(3);
        if (hasKeyboard && !previousKeyboardState) {
            focusFirstItem();
        }
    }

    @Override
    public void onDraw() {
        renderScene();
        if (hasKeyboard && focusList != null) {
            FocusContainer container = currentScreen;
            Widget focused = container.focused;
            // The highlight quad is drawn before the screen paints, and only for a focused widget
            // that is in the focus list.
            if (focused != null && focused != container) {
                boolean isFocusable = false;
                for (int i = 0; i < focusList.size; i++) {
                    if (focusList.elements[i] == focused) {
                        isFocusable = true;
                        break;
                    }
                }
                if (isFocusable) {
                    Bounds bounds = focused.getBounds();
                    GlPrimitives.drawQuad(3158064, bounds.left, bounds.top, bounds.right, bounds.bottom);
                }
            }
        }
        currentScreen.paint();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Each shared scene part is rebuilt only if onShow has already created it.
        Game.instance.update();
        Widget current = currentScreen;
        if (current != null) {
            current.setBounds(0, 0, Game.width, Game.height);
        }
        TimelinePlayer pool = MenuScreen.resources;
        if (pool != null) {
            pool.rescaleNodes();
        }
        SpriteItem background = MenuScreen.background;
        if (background != null) {
            MenuScreen.centerCamera();
        }
        ScrollingBackground scrolling = MenuScreen.sounds;
        if (scrolling != null) {
            scrolling.buildMesh();
        }
    }

    @Override
    public void dispatchBack() {
        // While a busy overlay shows, back is ignored until 3 * 3600 units of Game.now have passed
        // since showTitledScreen.
        if (currentScreen == menuHolder && Game.now < idleStartTime + 3 * 3600) {
            return;
        }
        super.dispatchBack();
    }

    @Override
    public void onUpdate() {
        currentScreen.update();
        MenuScreen.resources.resume();
    }

    @Override
    public void onHide() {
    }

    public final void suspendActivity() {
        // Calls Activity.dispatchBack directly, bypassing the overlay guard above.
        super.dispatchBack();
    }

    @Override
    public void onShow() {
        AppBase.instance.menu = this;
        // Shared scene setup runs once for all instances, keyed on MenuScreen.resources being
        // null. It takes the timeline from pool slot 97, loads the scrolling strip, image 61 as
        // the backdrop, a centered camera, and the pulse animation frames from display slot 30.
        if (MenuScreen.resources == null) {
            MenuScreen.resources = (TimelinePlayer) PooledObject.freePool[97];
            MenuScreen.resources.stop();
            MenuScreen.sounds = new ScrollingBackground();
            MenuScreen.sounds.load();
            SpriteItem rawSprite = CodecUtil.loadImage(61);
            MenuScreen.background = rawSprite;
            MenuScreen.background.color = Drawable.premultiplyColor(-1, 1);
            MenuScreen.camera = new FixedAffine2();
            MenuScreen.centerCamera();
            MenuScreen.transform = new PulseAnimation();
            MenuScreen.transform.frames = DisplayItem.displayPool[30];
        }
        // The pulse animation restarts on every show.
        MenuScreen.transform.restart(false);
        if (currentScreen == null) {
            ensureScreen();
            // Falls back to the shared empty screen if no screen was produced.
            if (currentScreen == null) {
                if (defaultScreen == null) {
                    defaultScreen = new FocusContainer();
                }
                currentScreen = defaultScreen;
            }
        }
        hasKeyboard = Platform.isSettingSet(4) || Platform.isSettingSet(3);
        focusFirstItem();
    }

    @Override
    public final void onKeyReleased(int action) {
        if (handleKeyPress(action, false)) {
            return;
        }
        currentScreen.onKeyUp(action);
        // On release, key 1 is passed up as 2 when the activity has a parent.
        action = action == 1 && parent != null ?  2 : action;
        super.onKeyReleased(action);
    }

    @Override
    public void onKeyPressed(int action) {
        // While keyboard mode is off, the first navigation key (9 to 13) only turns it on and
        // focuses the first item; the key itself is dropped.
        if (!hasKeyboard && action >= 9 && action <= 13) {
            hasKeyboard = true;
            focusFirstItem();
            return;
        }
        // From here, handleKeyPress only claims the key. The action runs on the matching onKeyReleased
        // call.
        if (handleKeyPress(action, true)) {
            return;
        }
        currentScreen.onKey(action);
    }

    @Override
    public void onPointerReleased(int x, int y) {
        currentScreen.onRelease(x, y);
    }

    @Override
    public final void onChar(char c) {
        currentScreen.onChar(c);
    }

    @Override
    public void onPointerPressed(int x, int y) {
        currentScreen.onPress(x, y);
    }

    @Override
    public void onPointerMoved(int x, int y) {
        currentScreen.onPointerMove(x, y);
    }

    @Override
    public void handleEvent(int type, Object source, Object event) {
        if (source instanceof Widget) {
            // Any widget event reaches onItemChosen with its eventId; the base onItemChosen does
            // nothing.
            onItemChosen(((Widget) source).eventId);
        }
    }

    // Layout params are cached per (row, col) pair; 6 columns per row.
    public static LayoutParams getBorderGraphic(int row, int col) {
        // Valid for row and col from 0 to 5; e.g. (1, 4) uses slot 10. Every caller gets the same
        // shared object.
        int index = row * 6 + col;
        LayoutParams[] cache = MainMenuActivity.borderCache;
        LayoutParams temp = cache[index];
        if (temp == null) {
            temp = LayoutParams.withGravity(row, col);
            cache[index] = temp;
        }
        return temp;
    }

    public static LayoutParams[] borderCache = new LayoutParams[36];
    /**
     * Static, so keyboard mode is shared by every menu activity.
     */
    public static boolean hasKeyboard;
}
