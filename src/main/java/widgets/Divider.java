/*
 * Draws a horizontal rule in color: a one-pixel line when thickness is 1, otherwise a filled quad
 * thickness high. It measures as the offered width, capped at maxWidth, by thickness.
 */
package widgets;

import mojo.Bounds;
import mojo.GlPrimitives;

public final class Divider extends Widget {
  public int thickness = 1;

  public int color = -1;

  public int maxWidth = Integer.MAX_VALUE;

  @Override
  public final void paint() {
    int drawX = left;
    int drawY = top;
    int drawWidth = width;
    if (thickness == 1) {
      GlPrimitives.drawLine(
          color, drawX, drawY + Widget.insetTop, drawX + drawWidth, drawY + Widget.insetTop);
      return;
    }
    GlPrimitives.drawQuad(color, drawX, drawY + Widget.insetTop, drawWidth, thickness);
  }

  @Override
  public final void measure(Bounds out, int width, int height) {
    out.left = Math.min(width, maxWidth);
    out.top = thickness;
  }
}
