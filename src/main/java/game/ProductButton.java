/*
 * Draws one shop product as a fixed-size button. paint fills the background, then stacks the icon,
 * the optional title and the description down from the top. It ends with the owned sprite or the
 * current price label near the bottom. The shop screen creates the icon and labels before the
 * button is painted.
 */
package game;

import app.text.layout.TextBuilder;
import mojo.Bounds;
import mojo.Drawable;
import mojo.GlPrimitives;
import mojo.SpriteItem;
import widgets.Widget;

/*
 * Shop item button: draws the product icon, title and description, then
 * either the owned marker or the price label.
 */
public final class ProductButton extends Widget {

    public TextBuilder descriptionLabel;
    public String currentPrice;
    public TextBuilder priceLabel;
    public TextBuilder priceLabelOwned;
    public TextBuilder priceLabelUnavailable;
    public boolean owned;
    public boolean titleDirty;
    public boolean descriptionDirty;
    public int productIndex;
    public String productKey;
    public String titleText;
    public String descriptionText;
    public String displayText;
    public int iconId;
    public int tintColor;
    public SpriteItem icon;
    public TextBuilder titleLabel;

    @Override
    public final void measure(Bounds out, int maxWidth, int maxHeight) {
        // Always asks for 0x10E by 0x14A, whatever the limits given; the size goes into out's left
        // and top.
        out.left = 0x10E;
        out.top = 0x14A;
    }

    @Override
    public final void paint() {
        int cy = top;
        int x = left + width / 2;
        GlPrimitives.drawQuad(Integer.MIN_VALUE, left, cy, width, height);

        cy += 0x14;
        Drawable glyph = icon;
        glyph.setPosition(x, cy + 0x5A, 48);

        cy += 0xB4;
        if (titleText != null) {
            cy += 0xA;
            titleLabel.setPosition(x, cy, 16);
            cy += titleLabel.getHeight();
        }

        cy += 0xA;
        descriptionLabel.setPosition(x, cy, 16);

        // The bottom marker is placed from the button's top rather than after the description, so
        // it stays in the same spot whatever the text height.
        cy = top + 0x14A;
        if (owned) {
            glyph = SpriteItem.obtain(0x3D);
        } else if (priceLabel != null) {
            glyph = priceLabel;
        } else {
            // Nothing is drawn at the bottom when the product is not owned and has no price label.
            return;
        }

        glyph.setPosition(x, cy + 0xC, 20);
    }
}
