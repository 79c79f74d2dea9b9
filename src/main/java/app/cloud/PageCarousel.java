/*
 * Shows a set of entries as a 3D carousel of image cards, with the centered card's title and
 * subtitle below it, and opens the chosen card's action with Platform.openUrl. render reads the
 * card data from a DataReader and picks the starting card. ensureScreen wraps the subtitles and
 * creates the two text labels. onShow loads each card image, builds the projection and lays out
 * the labels, and onHide disposes the images and labels again. Position is kept in 16.16 fixed
 * point, counted in cards: drags, taps and keys move targetPos, onUpdate eases scrollPos toward
 * it, and renderScene draws up to two cards on each side of the rounded scrollPos.
 */
package app.cloud;

import app.codec.CodecUtil;
import app.geometry.FixedMatrix4;
import app.geometry.Matrix4F;
import app.logging.ParcelCodec;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import util.ByteArrayUtil;
import mojo.Base;
import mojo.DataReader;
import mojo.Drawable;
import mojo.Game;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.RenderState;
import mojo.SpriteItem;
import widgets.Container;
import widgets.FocusContainer;

public final class PageCarousel extends MainMenuActivity {
    public String[] actions;
    public String[] subtitles;
    public String[] titles;
    public String header;
    public String[] keys;
    public String selectedKey;
    public int[] imageIds;
    public TextBuilder subtitleLabel;
    public TextBuilder titleLabel;
    /**
     * Set by render to the carousel most recently filled from a stream.
     */
    public static PageCarousel current;
    /**
     * scrollPos is the displayed position and targetPos the position being moved to, both in cards
     * as 16.16 fixed point, so 3 << 16 puts card 3 in the center.
     */
    public int scrollPos;
    public int targetPos;
    /**
     * -1 matches no card, so the next onUpdate() always lays out the title and subtitle.
     */
    public int currentIndex = -1;
    public final FixedMatrix4 tempMatrix = new FixedMatrix4();
    public final FixedMatrix4 cardMatrix = new FixedMatrix4();
    public SpriteItem[] cardImages;
    /**
     * Value of scrollPos when the current drag began, or -1 when the touch is not a carousel drag.
     * While it is -1, onPointerMoved and onPointerReleased ignore the carousel.
     */
    public int dragBaseX;
    /**
     * Vertical distance from the title to the subtitle: one title line plus one body line.
     */
    public int labelY;
    public int dragStartX;
    public int dragStartY;
    public boolean dragMoved;
    // Per slot: x offset, y offset, angle in degrees, scale in percent, brightness.
    public static final int[] angleTable = {
            -400, -80, 100, 50, 100,
            -280, -40, 75, 60, 180,
            0, 0, 0, 100, 255,
            280, -40, -75, 60, 180,
            400, -80, -100, 50, 100
    };
    /**
     * Reused by each drawCard call and overwritten for every card and again for its reflection.
     */
    public static FixedMatrix4 scratchMatrix = new FixedMatrix4();

    /**
     * pos is a slot position in 16.16. Its integer part picks a row of angleTable, where row 2 is
     * the centered card, and its fraction blends that row with the next one. For pos 0x18000 (slot
     * 1.5), base is row 1, next is row 2 and fraction is 32768, so x is -280 plus half of 280,
     * giving -140 before xOffset is added.
     */
    public static void drawCard(int xOffset, int pos, SpriteItem card) {
        int fraction = pos & 0xFFFF;
        int base = pos >> 16;

        // Clamped so that pos of exactly 4 << 16, the rightmost slot, does not read past the last
        // row; the fraction is 0 there, so the blend has no effect.
        int next = Math.min(base + 1, 4);

        // Multiplied by 5 because each row of the table holds five values.
        base = base * 5;
        next = next * 5;

        int xTarget = angleTable[0 + next];
        int xStart = angleTable[0 + base];
        xStart += ParcelCodec.mulFixed(fraction, xTarget - xStart);
        xStart += xOffset;

        int yTarget = angleTable[1 + next];
        int yStart = angleTable[1 + base];
        yStart += ParcelCodec.mulFixed(fraction, yTarget - yStart);
        // 360 is the screen y of the card's bottom edge, the same value onPointerReleased hit-tests against.
        yStart += 360;

        int angle1 = angleTable[2 + base];
        angle1 = angle1 + ParcelCodec.mulFixed(fraction, angleTable[2 + next] - angle1);
        // Degrees are scaled by 205888/180 for setRotation; 100 degrees gives 114382.
        int angleRad = (205888 * angle1) / 180;

        int scaleVal1 = angleTable[3 + base];
        scaleVal1 = scaleVal1 + ParcelCodec.mulFixed(fraction, angleTable[3 + next] - scaleVal1);
        // Percent to 16.16: 100 becomes 65536 and 60 becomes 39321.
        scaleVal1 = scaleVal1 * 65536 / 100;
        int scaleVal2 = angleTable[4 + base];
        scaleVal2 = scaleVal2 + ParcelCodec.mulFixed(fraction, angleTable[4 + next] - scaleVal2);

        int width = card.width;
        // The card is shifted left by half its width and up by its full height, so its bottom
        // center sits at (xStart, yStart). The negated y scale used for the reflection therefore
        // mirrors it about that bottom edge.
        int xOff = -(width / 2);
        int height = card.height;
        int yOff = -(height);

        scratchMatrix.reset();
        scratchMatrix.setRotation(angleRad);

        scratchMatrix.m03 = xStart << 16;
        scratchMatrix.m13 = yStart << 16;
        scratchMatrix.m23 = 0;

        scratchMatrix.scale(scaleVal1, scaleVal1, scaleVal1);
        scratchMatrix.translate(xOff << 16, yOff << 16, 0);

        // Brightness goes into red, green and blue alike, giving a grey: 255 makes 0xFFFFFFFF and
        // 100 makes 0xFF646464.
        card.color = (0xFF000000 | (scaleVal2 << 16) | (scaleVal2 << 8) | scaleVal2);
        card.setTransform(scratchMatrix);

        // Mirrored reflection below the card, drawn darker
        scratchMatrix.reset();
        scratchMatrix.setRotation(angleRad);

        scratchMatrix.m03 = xStart << 16;
        scratchMatrix.m13 = yStart << 16;
        scratchMatrix.m23 = 0;

        scratchMatrix.scale(scaleVal1, -scaleVal1, scaleVal1);
        scratchMatrix.translate(xOff << 16, yOff << 16, 0);

        // The reflection gets a fifth of the card's brightness, so 255 becomes 51.
        int baseVal = scaleVal2 * 20;
        baseVal = baseVal / 100;

        card.color = (0xFF000000 | (baseVal << 16) | (baseVal << 8) | baseVal);
        card.setTransform(scratchMatrix);
    }

    /**
     * Builds a perspective camera in which one unit equals one screen pixel on the plane z = 0,
     * and uploads it as the projection. The frustum's near distance is height/2 and its far
     * distance 3*height/2, and at the near plane it spans width/2 by height/2. The view matrix
     * puts the screen plane at distance height, where the frustum spans exactly width by height.
     */
    public final void updateTransforms() {
        int width = Game.width << 16;
        int height = Game.height << 16;

        int quarterHeight = (height / 4);
        int quarterWidth = (width / 4);
        int dootHeight = (height / 2);
        int h3 = dootHeight * 3;

        // Far minus near, which equals the screen height.
        int depthRange = h3 - dootHeight;

        // Perspective projection in 16.16 fixed point
        FixedMatrix4 b = cardMatrix;

        b.m00 = ParcelCodec.divFixed(dootHeight, quarterWidth);
        b.m01 = 0;
        b.m02 = 0;
        b.m03 = 0;
        b.m10 = 0;
        b.m11 = ParcelCodec.divFixed(dootHeight, quarterHeight);
        b.m12 = 0;
        b.m13 = 0;
        b.m20 = 0;
        b.m21 = 0;
        // The depth terms take the standard frustum form -(far+near)/(far-near) and
        // -2*far*near/(far-near). With near h/2 and far 3h/2, these come to -2 and -1.5h.
        b.m22 = -(ParcelCodec.divFixed((h3 + dootHeight), depthRange));
        b.m23 = ParcelCodec.mulFixed(dootHeight, ParcelCodec.divFixed(h3, depthRange)) * -2;
        b.m30 = 0;
        b.m31 = 0;
        // m32 of -1 and m33 of 0 make w equal to -z, which gives the perspective divide.
        b.m32 = -65536;
        b.m33 = 0;

        // View matrix: flip y and move the origin to the top-left of the screen
        tempMatrix.reset();
        FixedMatrix4 c = tempMatrix;
        // Rows 0 and 2 are multiplied by 1.0 and stay as reset; only row 1 is negated.
        c.m00 = ParcelCodec.mulFixed(c.m00, 1 << 16);
        c.m01 = ParcelCodec.mulFixed(c.m01, 1 << 16);
        c.m02 = ParcelCodec.mulFixed(c.m02, 1 << 16);
        c.m03 = ParcelCodec.mulFixed(c.m03, 1 << 16);

        c.m10 = ParcelCodec.mulFixed(c.m10, -(65536));
        c.m11 = ParcelCodec.mulFixed(c.m11, -(65536));
        c.m12 = ParcelCodec.mulFixed(c.m12, -(65536));
        c.m13 = ParcelCodec.mulFixed(c.m13, -(65536));

        c.m20 = ParcelCodec.mulFixed(c.m20, (1 << 16));
        c.m21 = ParcelCodec.mulFixed(c.m21, (1 << 16));
        c.m22 = ParcelCodec.mulFixed(c.m22, (1 << 16));
        c.m23 = ParcelCodec.mulFixed(c.m23, (1 << 16));

        // Shifting by half the width and half the height puts pixel (0, 0) at the top-left. A z of
        // -height places the screen plane where the frustum spans the whole screen.
        tempMatrix.translate(-(width / 2), -(dootHeight), dootHeight * -2);

        // cardMatrix = cardMatrix * tempMatrix
        FixedMatrix4 left = cardMatrix;
        FixedMatrix4 right = tempMatrix;

        // All sixteen products go into locals first because left is cardMatrix itself. Writing any
        // entry back earlier would feed a changed value into the later products.
        int p00 = ParcelCodec.mulFixed(left.m00, right.m00) + ParcelCodec.mulFixed(left.m01, right.m10)
                + ParcelCodec.mulFixed(left.m02, right.m20) + ParcelCodec.mulFixed(left.m03, right.m30);
        int p01 = ParcelCodec.mulFixed(left.m00, right.m01) + ParcelCodec.mulFixed(left.m01, right.m11)
                + ParcelCodec.mulFixed(left.m02, right.m21) + ParcelCodec.mulFixed(left.m03, right.m31);
        int p02 = ParcelCodec.mulFixed(left.m00, right.m02) + ParcelCodec.mulFixed(left.m01, right.m12)
                + ParcelCodec.mulFixed(left.m02, right.m22) + ParcelCodec.mulFixed(left.m03, right.m32);
        int p03 = ParcelCodec.mulFixed(left.m00, right.m03) + ParcelCodec.mulFixed(left.m01, right.m13)
                + ParcelCodec.mulFixed(left.m02, right.m23) + ParcelCodec.mulFixed(left.m03, right.m33);

        int p10 = ParcelCodec.mulFixed(left.m10, right.m00) + ParcelCodec.mulFixed(left.m11, right.m10)
                + ParcelCodec.mulFixed(left.m12, right.m20) + ParcelCodec.mulFixed(left.m13, right.m30);
        int p11 = ParcelCodec.mulFixed(left.m10, right.m01) + ParcelCodec.mulFixed(left.m11, right.m11)
                + ParcelCodec.mulFixed(left.m12, right.m21) + ParcelCodec.mulFixed(left.m13, right.m31);
        int p12 = ParcelCodec.mulFixed(left.m10, right.m02) + ParcelCodec.mulFixed(left.m11, right.m12)
                + ParcelCodec.mulFixed(left.m12, right.m22) + ParcelCodec.mulFixed(left.m13, right.m32);
        int p13 = ParcelCodec.mulFixed(left.m10, right.m03) + ParcelCodec.mulFixed(left.m11, right.m13)
                + ParcelCodec.mulFixed(left.m12, right.m23) + ParcelCodec.mulFixed(left.m13, right.m33);

        int p20 = ParcelCodec.mulFixed(left.m20, right.m00) + ParcelCodec.mulFixed(left.m21, right.m10)
                + ParcelCodec.mulFixed(left.m22, right.m20) + ParcelCodec.mulFixed(left.m23, right.m30);
        int p21 = ParcelCodec.mulFixed(left.m20, right.m01) + ParcelCodec.mulFixed(left.m21, right.m11)
                + ParcelCodec.mulFixed(left.m22, right.m21) + ParcelCodec.mulFixed(left.m23, right.m31);
        int p22 = ParcelCodec.mulFixed(left.m20, right.m02) + ParcelCodec.mulFixed(left.m21, right.m12)
                + ParcelCodec.mulFixed(left.m22, right.m22) + ParcelCodec.mulFixed(left.m23, right.m32);
        int p23 = ParcelCodec.mulFixed(left.m20, right.m03) + ParcelCodec.mulFixed(left.m21, right.m13)
                + ParcelCodec.mulFixed(left.m22, right.m23) + ParcelCodec.mulFixed(left.m23, right.m33);

        int p30 = ParcelCodec.mulFixed(left.m30, right.m00) + ParcelCodec.mulFixed(left.m31, right.m10)
                + ParcelCodec.mulFixed(left.m32, right.m20) + ParcelCodec.mulFixed(left.m33, right.m30);
        int p31 = ParcelCodec.mulFixed(left.m30, right.m01) + ParcelCodec.mulFixed(left.m31, right.m11)
                + ParcelCodec.mulFixed(left.m32, right.m21) + ParcelCodec.mulFixed(left.m33, right.m31);
        int p32 = ParcelCodec.mulFixed(left.m30, right.m02) + ParcelCodec.mulFixed(left.m31, right.m12)
                + ParcelCodec.mulFixed(left.m32, right.m22) + ParcelCodec.mulFixed(left.m33, right.m32);
        int p33 = ParcelCodec.mulFixed(left.m30, right.m03) + ParcelCodec.mulFixed(left.m31, right.m13)
                + ParcelCodec.mulFixed(left.m32, right.m23) + ParcelCodec.mulFixed(left.m33, right.m33);

        left.m00 = p00;
        left.m01 = p01;
        left.m02 = p02;
        left.m03 = p03;
        left.m10 = p10;
        left.m11 = p11;
        left.m12 = p12;
        left.m13 = p13;
        left.m20 = p20;
        left.m21 = p21;
        left.m22 = p22;
        left.m23 = p23;
        left.m30 = p30;
        left.m31 = p31;
        left.m32 = p32;
        left.m33 = p33;

        FixedMatrix4 source = cardMatrix;
        // Sets bit 1 of RenderState.flags and uploads the product as floats; dividing by 65536
        // converts each 16.16 entry.
        RenderState.flags |= 1;

        Matrix4F d = RenderState.projectionStack;

        d.m00 = (source.m00 / 65536.0F);
        d.m01 = (source.m01 / 65536.0F);
        d.m02 = (source.m02 / 65536.0F);
        d.m03 = (source.m03 / 65536.0F);

        d.m10 = (source.m10 / 65536.0F);
        d.m11 = (source.m11 / 65536.0F);
        d.m12 = (source.m12 / 65536.0F);
        d.m13 = (source.m13 / 65536.0F);

        d.m20 = (source.m20 / 65536.0F);
        d.m21 = (source.m21 / 65536.0F);
        d.m22 = (source.m22 / 65536.0F);
        d.m23 = (source.m23 / 65536.0F);

        d.m30 = (source.m30 / 65536.0F);
        d.m31 = (source.m31 / 65536.0F);
        d.m32 = (source.m32 / 65536.0F);
        d.m33 = (source.m33 / 65536.0F);
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        // The press goes to the screen's widgets first, and if one of them takes focus the
        // carousel ignores the touch. Presses in the bottom 128 pixels go to the base class and
        // set dragBaseX to -1, so the later moves and the release are not treated as a carousel
        // drag.
        currentScreen.onPress(x, y);
        FocusContainer activity = this.currentScreen;
        boolean b = activity.focused != activity;
        if (b) {
            return;
        }
        if (y > Game.height - 128) {
            dragBaseX = -1;
            super.onPointerPressed(x, y);
            return;
        }
        // Otherwise a drag starts from the current scrollPos; dragMoved stays false until the
        // pointer travels more than 6 pixels.
        dragStartX = x;
        dragStartY = y;
        dragMoved = false;
        dragBaseX = scrollPos;
    }

    @Override
    public final void onPointerReleased(int x, int y) {
        // A widget that took focus on press gets the release and then loses focus, and the
        // carousel does nothing more.
        FocusContainer activity = this.currentScreen;
        boolean b2 = activity.focused != activity;
        if (b2) {
            activity.onRelease(x, y);
            currentScreen.setFocused(null);
            return;
        }
        if (dragBaseX == -1) {
            super.onPointerReleased(x, y);
            return;
        }
        // The final move is applied before snapping, and the snap rounds to the nearest card: 1.6
        // cards (104858) becomes 2 << 16.
        onPointerMoved(x, y);
        targetPos = (((targetPos + 32768) >> 16) << 16);
        if (!dragMoved) {
            // A tap is tested against the card nearest scrollPos, drawn centered with its bottom
            // edge at y 360. On an 800-pixel-wide screen with a 300-pixel card, xPos is 250: x
            // from 250 to 549 selects (13), 0 to 249 steps left (11), and 550 to 799 steps right
            // (12). The side strips reuse that card's height.
            int index = ((scrollPos + 32768) >> 16);
            Drawable drawable = cardImages[index];
            int width = drawable.width;
            int height = drawable.height;
            int yPos = 360 - (height);
            int screenWidth = Game.width;
            int xPos = (screenWidth - width) / 2;
            int b;
            boolean hitCenter = (x >= xPos) && (x < width + xPos) && (y >= yPos) && (y < yPos + height);
            if (hitCenter) {
                b = 13;
            } else {
                boolean hitLeft = (x >= 0) && (x < 0 + xPos) && (y >= yPos) && (y < yPos + height);
                if (hitLeft) {
                    b = 11;
                } else {
                    int rightX = screenWidth - xPos;
                    boolean hitRight = (x >= rightX) && (x < rightX + xPos) && (y >= yPos) && (y < yPos + height);
                    if (hitRight) {
                        b = 12;
                    } else {
                        b = -1;
                    }
                }
            }
            if ((b) != -1) {
                onKeyPressed(b);
            }
        }
        // Both are reset so that a later move without a new press is ignored.
        dragMoved = false;
        dragBaseX = -1;
    }

    @Override
    public final void onUpdate() {
        // Moves scrollPos toward targetPos by at most 8192, an eighth of a card, per update, so a
        // one-card step takes 8 updates. The labels are laid out again only when the rounded card
        // index changes.
        int targetPos = this.targetPos - scrollPos;
        targetPos = ByteArrayUtil.clamp(targetPos, -(8192), 8192);
        scrollPos += targetPos;
        targetPos = (scrollPos + 32768) >> 16;
        if (currentIndex != targetPos) {
            currentIndex = targetPos;
            String titles = this.titles[currentIndex];
            String subTitles = this.subtitles[currentIndex];
            int align = 0;
            titleLabel.layoutString(align, titles);
            int codePoint2 = 16;
            subtitleLabel.layoutString(codePoint2, subTitles);
        }
    }

    @Override
    public final void addExtraItems(FocusContainer screen) {
        addHelpButton(screen);
    }

    @Override
    public final void buildContent(FocusContainer screen, Container container) {
    }

    @Override
    public final void renderScene() {
        GlRenderer.clear(0);
        int dooT = Game.width / 2;
        int len = keys.length;
        // Index of the card nearest scrollPos, rounding half up.
        int index = (scrollPos + (1 << 15)) >> 16;

        // left cards
        int iStart = Math.max(index - 2, 0);
        // Runs from the outermost card inward, from index - 2 toward index.
        for (int i = iStart; i < index; i++) {
            // Card i sits at slot i - scrollPos + 2 in 16.16, so the card at scrollPos lands in
            // slot 2. With scrollPos at 3.25 cards and index 3, card 1 would fall at slot -0.25
            // and is skipped, while card 2 is at 0.75, card 4 at 2.75 and card 5 at 3.75.
            int xPosition = (((i) << 16) + (1 << 17)) - scrollPos;

            if (xPosition >= 0) {
                drawCard(dooT, xPosition, cardImages[i]);
            }
        }

        // right cards
        int rightIndex = Math.min(index + 2, len - 1);
        for (int i = rightIndex; i > index; --i) {
            int xPosition = (((i) << 16) + (1 << 17)) - scrollPos;
            // Also drawn from the outermost card inward; this check drops any card past slot 4,
            // the last table row.
            if (xPosition <= (2 << 17)) {
                drawCard(dooT, xPosition, cardImages[i]);
            }
        }

        // The centered card is drawn after all the side cards.
        int initialXPosition = (((index) << 16) + (1 << 17)) - scrollPos;
        drawCard(dooT, initialXPosition, cardImages[index]);

        int centerX = Game.width / 2;
        Drawable title = titleLabel;
        float xTarget = centerX;

        // The title sits at y 420 and the subtitle labelY below it, both at the horizontal center
        // of the screen.
        title.setPosition(xTarget, 420, 20);
        int subtitleY = labelY + 420;
        subtitleLabel.setPosition(xTarget, subtitleY, 20);
    }

    @Override
    public final void onItemChosen(int index) {
        // Item 1 goes back, and item 2, which the select key 13 also sends, opens the centered
        // card.
        if (index != 1) {
            if (index == 2) {
                playClickSound();
                run();
            }
        } else {
            dispatchBack();
        }
    }

    @Override
    public final void ensureScreen() {
        super.ensureScreen();
        TextMetrics titleFont = AppBase.titleFont;
        TextMetrics bodyFont = AppBase.bodyFont;
        int len = keys.length;

        // Subtitles are wrapped in place to width 800 before the labels are created.
        for (int i = 0; i < len; ++i) {
            subtitles[i] = bodyFont.wrapText(800, subtitles[i]);
        }

        dragBaseX = -1;
        titleLabel = titleFont.createBuilder();

        subtitleLabel = bodyFont.createBuilder();
        subtitleLabel.setColor(0xFFE0E0E0);

        int lineHeights = titleFont.lineHeight() + bodyFont.lineHeight();
        labelY = lineHeights + 0;
    }

    @Override
    public final void render(DataReader stream) {
        // Reads, in order, the header, the selected key and a card count, then for each card its
        // key, image id, title, subtitle and action. Titles and subtitles pass through Base.NLS.
        current = this;
        header = stream.readString();
        selectedKey = stream.readString();
        int itemCount = stream.readIndex();
        // The default start is the middle card: 5 cards give 2 and 4 cards give 1. A card whose
        // key equals selectedKey replaces that default, and the last match wins.
        int scrollPos = (itemCount + 1) / 2 - 1;
        keys = new String[itemCount];
        this.titles = new String[itemCount];
        this.subtitles = new String[itemCount];
        actions = new String[itemCount];
        imageIds = new int[itemCount];
        cardImages = new SpriteItem[itemCount];
        int index = 0;
        String key = null;
        String title = null;
        String subtitle = null;
        String action = null;
        while (index < itemCount) {
            key = stream.readString();
            int imageId = stream.readIndex();
            title = stream.readString();
            title = Base.NLS(title);
            subtitle = stream.readString();
            subtitle = Base.NLS(subtitle);
            action = stream.readString();
            keys[index] = key;
            titles[index] = title;
            subtitles[index] = subtitle;
            actions[index] = action;
            imageIds[index] = imageId;
            boolean matches = Platform.equalsSafe(selectedKey, key);
            if (matches) {
                scrollPos = index;
            }
            ++index;
        }
        // targetPos starts equal to scrollPos, so the carousel opens at rest on that card.
        this.scrollPos = scrollPos << 16;
        targetPos = this.scrollPos;
    }

    @Override
    public final void onHide() {
        super.onHide();
        Game.instance.update();
        int total = keys.length;
        // Each loaded image is disposed and its slot cleared; null slots are skipped.
        for (int index = 0; index < total; index++) {
            SpriteItem drawable = cardImages[index];
            if (drawable == null) {
                continue;
            }
            drawable.dispose();
            cardImages[index] = null;
        }
        currentIndex = -1;
        titleLabel.dispose();
        subtitleLabel.dispose();
    }

    @Override
    public final void onKeyPressed(int index) {
        switch (index) {
            case 11:
                // Key 11 steps one card left unless targetPos is already at or below card 0. Key
                // 12 steps right unless targetPos is already on the last card. Both change only
                // targetPos, and onUpdate animates the scroll.
                int targetPos = this.targetPos;
                if (targetPos > 0) {
                    playClickSound();
                    this.targetPos = targetPos - (1 << 16);
                }
                break;
            case 12:
                targetPos = keys.length - 1;
                int i3 = this.targetPos >> 16;
                if (i3 < targetPos) {
                    playClickSound();
                    this.targetPos += (1 << 16);
                }
                break;
            case 13:
                onItemChosen(2);
                break;
            default:
                super.onKeyPressed(index);
        }
    }

    @Override
    public final void onPointerMoved(int x, int y) {
        if (dragBaseX == -1) {
            return;
        }
        int dx = dragStartX - x;
        int dy = dragStartY - y;
        if (!dragMoved) {
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            int sum = absDx + absDy;
            // Once the Manhattan distance exceeds 6 pixels, the gesture counts as a drag for the
            // rest of the touch, and onPointerReleased no longer treats it as a tap.
            if (sum > 6) {
                dragMoved = true;
            }
        }
        // 400 pixels of drag equal one card, and dragging left moves to later cards: 200 pixels
        // left gives dx 32768, half a card past dragBaseX. The result is clamped between the first
        // and the last card.
        dx = (dx << 16) / 400;
        int baseX = this.dragBaseX;
        baseX += dx;
        int limit = (keys.length - 1) << 16;
        targetPos = ByteArrayUtil.clamp(baseX, 0, limit);
    }

    @Override
    public final void run() {
        // Opens the action of the card nearest scrollPos and then leaves the screen.
        int dooT = (scrollPos + (1 << 15)) >> 16;
        String s2 = actions[dooT];
        Platform.openUrl(s2);
        popScreen();
    }

    @Override
    public final void onSurfaceChanged(int a, int width) {
        super.onSurfaceChanged(a, width);
        // The projection depends on Game.width and Game.height, so it is rebuilt after a surface
        // change.
        updateTransforms();
    }

    @Override
    public final void onShow() {
        super.onShow();
        updateTransforms();
        int totalItems = keys.length;
        // Images are loaded in imageIds order, so cardImages[i] holds the image for card i.
        for (int i = 0; i < totalItems; ++i) {
            int id = imageIds[i];
            SpriteItem drawable = CodecUtil.loadImage(id);
            cardImages[i] = drawable;
        }
        // Runs once so the labels show the current card before the first frame; currentIndex is -1
        // after onHide, which forces that layout.
        onUpdate();
    }
}
