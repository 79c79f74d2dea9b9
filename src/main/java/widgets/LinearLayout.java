/*
 * Stacks a container's children in one row or column of equal cells. measure gives each child an
 * even share of the space. It reports the largest child size along the axis times the count, plus
 * spacing, and the largest size across it. layoutChildren splits the area inside the container's
 * margins into equal cells and places each child with placeWithGravity.
 */
package widgets;

import mojo.Bounds;

public final class LinearLayout extends Layout {
  /**
   * Both shared instances have zero spacing. Container uses HORIZONTAL by default, so changing
   * their fields affects every container that uses them.
   */
  public static final LinearLayout VERTICAL = new LinearLayout(0, 2);
  public static final LinearLayout HORIZONTAL = new LinearLayout(0, 1);
  public static final Bounds scratch2 = new Bounds();
  public int spacing;
  // 1 = horizontal, otherwise vertical
  public int orientation;

  public LinearLayout(int spacing, int orientation) {
    this.spacing = spacing;
    this.orientation = orientation;
  }

  @Override
  public final void measure(Container container, Bounds out, int maxWidth, int maxHeight) {
    int count = container.childCount;
    if (count == 0) {
      out.left = 0;
      out.top = 0;
      return;
    }
    int childWidth;
    int childHeight;
    if (orientation == 1) {
      // Example: width 300 over 3 children lets each measure in 100.
      childWidth = maxWidth / count;
      childHeight = maxHeight;
    } else {
      childWidth = maxWidth;
      childHeight = maxHeight / count;
    }
    Bounds child = scratch2;
    int maxOtherDim = 0;
    int totalDim = 0;
    for (int i = 0; i < count; i++) {
      measureWithMargins(container.children[i], child, childWidth, childHeight);
      // In both orientations maxOtherDim collects widths and totalDim heights; only the stacking
      // axis is multiplied below.
      maxOtherDim = Math.max(maxOtherDim, child.left);
      totalDim = Math.max(totalDim, child.top);
    }
    if (orientation == 1) {
      maxOtherDim *= count;
      maxOtherDim += (count - 1) * spacing;
    } else {
      totalDim *= count;
      totalDim += (count - 1) * spacing;
    }
    out.left = maxOtherDim;
    out.top = totalDim;
  }

  @Override
  public final void layoutChildren(Container container) {
    int count = container.childCount;
    if (count == 0) return;

    int curX, curY, width, height;
    Widget child;
    LayoutParams marginParams;
    if (orientation == 1) {
      marginParams = container.margins;
      curX = container.left + marginParams.marginLeft;
      curY = container.top + marginParams.marginTop;
      // Example: width 320, margins 10 and 10, 3 children, spacing 5 gives (320 - 20 - 10) / 3 =
      // 96 per cell, each starting 101 after the last.
      width =
          (container.width - marginParams.marginLeft - marginParams.marginRight - (count - 1)
                  * spacing)
              / count;
      height = container.height - marginParams.marginTop - marginParams.marginBottom;
      for (int i = 0; i < count; i++) {
        child = container.children[i];
        placeWithGravity(child, curX, curY, width, height);
        curX += spacing + width;
      }
    } else {
      marginParams = container.margins;
      curX = container.left + marginParams.marginLeft;
      curY = container.top + marginParams.marginTop;
      width = container.width - marginParams.marginLeft - marginParams.marginRight;
      height =
          (container.height - marginParams.marginTop - marginParams.marginBottom - (count - 1)
                  * spacing)
              / count;
      for (int i = 0; i < count; i++) {
        child = container.children[i];
        placeWithGravity(child, curX, curY, width, height);
        curY += spacing + height;
      }
    }
  }
}
