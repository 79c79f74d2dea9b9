/*
 * Measures and draws text with Android's Paint for the line layout it extends. ensurePaint builds
 * the Paint on first use and derives ascent, lineHeight and lineSpacing from it, and every metric
 * method calls it first. layoutText fills the inherited line and segment caches and draws each
 * segment into an ARGB bitmap in its colour. It then uploads the bitmap into a new GL texture and
 * initialises the TextSprite with it.
 */
package mojo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import app.codec.CodecUtil;
import app.text.layout.LineLayout;
import app.text.layout.TextSprite;
import util.ByteArrayUtil;

public final class TextRenderer extends LineLayout {
    public int ascent;
    public int lineHeight;
    public int lineSpacing;
    public Paint paint;

    @Override
    public final int blankLineHeight() {
        ensurePaint();
        return this.lineSpacing;
    }

    @Override
    public final int descent() {
        ensurePaint();
        return this.offset;
    }

    public final void ensurePaint() {
        // After the first call the Paint and metrics are kept, so later changes to the style or
        // size fields do not reach them.
        if (this.paint != null) return;
        Typeface base = Typeface.SANS_SERIF;
        int style = this.leading;
        // leading values 1 (Typeface.BOLD) and 2 (Typeface.ITALIC) pass through; anything else
        // becomes 0.
        if (style == 1) {
            style = 1;
        } else if (style == 2) {
            style = 2;
        } else {
            style = 0;
        }
        Typeface tf = Typeface.create(base, style);
        Paint p = new Paint(389);
        p.setTypeface(tf);
        p.setTextSize(this.size);
        p.setColor(-1);
        this.paint = p;
        // Ascent and descent are scaled by width and height as percentages and rounded up.
        // Example: ascent -20 with width 100 gives 20, and descent 5 with height 100 gives 5.
        // Offset 2 then makes lineHeight 27, and weight 50 makes lineSpacing 13.
        int ascent = (int) Math.ceil((-p.ascent() * this.width) / 100.0f);
        int descent = (int) Math.ceil((this.paint.descent() * this.height) / 100.0f);
        this.ascent = ascent;
        this.lineHeight = ascent + descent + this.offset;
        this.lineSpacing = (this.lineHeight * this.weight) / 100;
    }

    @Override
    public final int lineHeight() {
        ensurePaint();
        return this.lineHeight;
    }

    @Override
    public final void layoutText(TextSprite output, char[] text, int length, int alignFlags) {
        int textureHeight;
        int textureWidth;
        int bitmapHeight;
        int bitmapWidth;
        int segStart, segEnd, segW, segColor;
        Paint p;
        ensurePaint();
        updateLinesCache(output, text, 0, length);
        // With no visible width nothing is drawn, and output is left unchanged.
        if (this.maxLineWidth == 0) return;
        int textWidth = this.maxLineWidth;
        int textHeight = this.totalHeight;
        // Round the texture up to a power of two unless bit 2 of the flags is set.
        if ((CodecUtil.flags & 2) == 0) {
            textureHeight = ByteArrayUtil.nextPowerOfTwo(textHeight);
            textureWidth = ByteArrayUtil.nextPowerOfTwo(textWidth);
            // The bitmap gets one spare pixel each way, capped at the texture size, and only its
            // area is uploaded.
            bitmapWidth = Math.min(textWidth + 1, textureWidth);
            bitmapHeight = Math.min(textHeight + 1, textureHeight);
        } else {
            bitmapHeight = textHeight;
            bitmapWidth = textWidth;
            textureHeight = bitmapHeight;
            textureWidth = bitmapWidth;
        }
        Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        // y starts at the first line's baseline.
        int y = this.ascent;
        Canvas c2 = new Canvas(bmp);
        int[] lines = this.lines;
        int[] segments = this.segments;
        Paint paint = this.paint;
        int[] colors = output.colors;
        Rect bounds = new Rect();
        int count = this.lineCount;
        int lineIdx = 0;
        int segIdx = 0;
        int left = Integer.MAX_VALUE;
        int top2 = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        for (int line = 0; line < count; line++) {
            // Each line takes four ints: start, end, width and segment count.
            int start = lines[lineIdx++];
            int end = lines[lineIdx++];
            int lineWidth = lines[lineIdx++];
            int segCount = lines[lineIdx++];
            // Empty lines advance by lineSpacing, others by lineHeight.
            if (lineWidth == 0) {
                y += this.lineSpacing;
            } else {
                // Flag 16 centres the line and flag 2 alone right-aligns it: with maxLineWidth 100
                // and lineWidth 60, the line starts at 20 or at 40.
                int startX = (alignFlags & 18) != 0 ? (this.maxLineWidth - lineWidth) >> ((alignFlags & 16) != 0 ? 1 : 0) : 0;
                if ((alignFlags & 192) != 0) {
                    p = paint;
                    p.getTextBounds(text, start, end - start, bounds);
                    left = Math.min(left, bounds.left + startX);
                    top2 = Math.min(top2, bounds.top + y);
                    right = Math.max(right, bounds.right + startX);
                    bottom = Math.max(bottom, bounds.bottom + y);
                } else {
                    p = paint;
                }
                for (int j = 0; j < segCount; j++) {
                    // Each segment also takes four ints: start, end, width and an index into
                    // output.colors.
                    segStart = segments[segIdx++];
                    segEnd = segments[segIdx++];
                    segW = segments[segIdx++];
                    segColor = segments[segIdx++];
                    // Without a colour table the text is drawn white.
                    p.setColor(colors != null ? colors[segColor] : -1);
                    c2.drawText(text, segStart, segEnd - segStart, startX, y, paint);
                    startX += segW;
                }
                y += this.lineHeight;
            }
        }
        paint.getFontMetrics();
        Texture tex = GlRenderer.createTexture(textureWidth, textureHeight, 4);
        bmp.getWidth();
        bmp.getHeight();
        tex.bind();
        GLUtils.texSubImage2D(3553, 0, 0, 0, bmp);
        Texture.unbind();
        // The sprite gets the text size, which can be smaller than the texture.
        output.init(tex, textWidth, textHeight);
    }

    @Override
    public final int measureChars(char[] text, int start, int count) {
        ensurePaint();
        // Rounded up, so a fractional width is never under-counted.
        return (int) Math.ceil(this.paint.measureText(text, start, count));
    }
}
