/*
 * Base for layouts that size a container and place its children. measureWithMargins turns a
 * child's LayoutParams into a width in out.left and a height in out.top. placeWithGravity measures
 * into the shared static scratch and reads it back at once to position the child inside a cell.
 */
package widgets;

import mojo.Base;
import mojo.Bounds;

public abstract class Layout extends Base {
  public static final Bounds scratch = new Bounds();

  public abstract void measure(Container container, Bounds out, int maxWidth, int maxHeight);

  public abstract void layoutChildren(Container container);

  /**
   * Padding is taken off the offered space first and added back at the end. Margins count only
   * when the child measures itself.
   */
  public static void measureWithMargins(Widget child, Bounds out, int width, int height) {
    LayoutParams lp = child.margins;
    int paddingH = lp.paddingLeft + lp.paddingRight;
    int paddingV = lp.paddingTop + lp.paddingBottom;
    int marginV = lp.marginTop + lp.marginBottom;
    int marginH = lp.marginLeft + lp.marginRight;
    int maxWidth = width - paddingH;
    int suggestedWidth = 0;
    int widthMode = lp.widthMode;
    if (widthMode == 0) {
      suggestedWidth = Math.min(lp.maxWidth, maxWidth);
    } else if (widthMode == 1) {
      // Mode 1 reads maxWidth as a percent: 50 with width 320 and paddingH 20 gives 50 * 300 / 100
      // = 150.
      suggestedWidth = lp.maxWidth * maxWidth / 100;
    }
    int maxHeight = height - paddingV;
    int suggestedHeight = 0;
    int heightMode = lp.heightMode;
    if (heightMode == 0) {
      suggestedHeight = Math.min(lp.maxHeight, maxHeight);
    } else if (heightMode == 1) {
      suggestedHeight = lp.maxHeight * maxHeight / 100;
    }
    // The child measures itself when either size is still 0, including a fixed or percent size
    // that computed to 0. Set sizes then overwrite its result.
    if (suggestedWidth == 0 || suggestedHeight == 0) {
      int availableWidth = maxWidth - marginH;
      int availableHeight = maxHeight - marginV;
      child.measure(out, availableWidth, availableHeight);
      out.left += marginH;
      out.top += marginV;
    }
    if (suggestedWidth != 0) {
      out.left = suggestedWidth;
    }
    if (suggestedHeight != 0) {
      out.top = suggestedHeight;
    }
    out.left += paddingH;
    out.top += paddingV;
  }

  // gravityX: 0 center, 1 left, 2 right, 5 fill; gravityY: 0 center, 3 top, 4 bottom, 5 fill
  public static void placeWithGravity(Widget child, int x, int y, int width, int height) {
    Bounds measured = scratch;
    measureWithMargins(child, measured, width, height);
    LayoutParams lp = child.margins;
    int measuredW = measured.left;
    int measuredH = measured.top;
    // The clamped sizes only drive the gravity offsets; finalW and finalH start from the measured
    // size.
    if (measuredW > width || measuredH > height) {
      measuredW = Math.min(width, measuredW);
      measuredH = Math.min(height, measuredH);
    }
    int finalW = measured.left - lp.paddingLeft - lp.paddingRight;
    switch (lp.gravityX) {
      case 0:
        x += (width - measuredW) / 2;
        break;
      case 1:
        break;
      case 2:
        x += width - measuredW;
        break;
      case 5:
        finalW = width - lp.paddingLeft - lp.paddingRight;
        break;
      // An unknown gravity returns early and leaves the child's bounds as they were.
      default:
        return;
    }
    x += lp.paddingLeft;
    int finalH = measured.top - lp.paddingTop - lp.paddingBottom;
    switch (lp.gravityY) {
      case 0:
        y += (height - measuredH) / 2;
        break;
      case 3:
        break;
      case 4:
        y += height - measuredH;
        break;
      case 5:
        finalH = height - lp.paddingTop - lp.paddingBottom;
        break;
      default:
        return;
    }
    y += lp.paddingTop;
    child.setBounds(x, y, finalW, finalH);
  }
}
