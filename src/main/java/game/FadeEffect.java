/*
 * Runs a floating text effect. show lays out the text once and resets the age. onResume ages the
 * effect each tick and takes it out of the battle's colliders once it is spent. onStart recomputes
 * colour and position from the age on every draw. show must run before the first onStart, because
 * sprite is only created there.
 */
package game;

import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;

/**
 * A battle text that rises from its origin and fades out, then leaves the collider set. originY
 * is 16.16, so a caller can shift it by whole text heights.
 */
public final class FadeEffect extends UnitBase {
    public TextBuilder sprite;
    public int originX;
    public int originY;
    public int color;
    public int rise;
    public int age;

    /**
     * size is how far, in pixels, the text rises over its 40 ticks. A colour without alpha is
     * drawn opaque.
     */
    public final void show(int x, int y, int argb, int size, String text) {
        this.originX = x;
        this.originY = y;
        // A zero alpha byte counts as no alpha, so 0x00ff0000 becomes 0xffff0000, while 0x80ff0000
        // is kept as given.
        this.color = argb >>> 24 == 0 ? argb | 0xff000000 : argb;
        this.rise = size;
        this.age = 0;
        this.sprite = TextMetrics.registry[0].createBuilder();
        this.sprite.layoutString(0, text);
    }

    @Override
    public final void onResume() {
        // The increment comes first, so removal happens on the 41st tick after show, when age
        // reaches 41.
        if (++this.age > 40) {
            BattleScreen.instance.removeCollider(this);
        }
    }

    /**
     * Drawn directly, over the battle: the second half of the life fades the alpha to 0.
     */
    @Override
    public final void onStart() {
        // Alpha stays at 255 up to age 20, since the formula exceeds 255 before then. At age 30 it
        // gives 10*255/20 = 127, and at age 40 it gives 0.
        int alpha = Math.min(255, (40 - this.age) * 255 / 20);
        this.sprite.setColor(alpha << 24 | this.color & 0xffffff);
        // The rise is linear. With rise 40 at age 20, the text sits 20 pixels above the origin's
        // whole-pixel y.
        int y = (this.originY >> 16) - this.rise * this.age / 40;
        // originX is also reduced by 16 bits, so callers must pass both origins as 16.16.
        this.sprite.setPosition(this.originX >> 16, y, 16 | 32);
    }
}
