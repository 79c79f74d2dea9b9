/*
 * Places every child in one shared cell, the container's area inside its margins, each by its own
 * gravity. measure claims all the space offered.
 */
package widgets;

import mojo.Bounds;

public final class OverlayLayout extends Layout {
  @Override
  public final void layoutChildren(Container container) {
    LayoutParams lp = container.margins;
    int curX = container.left + lp.marginLeft;
    int curY = container.top + lp.marginTop;
    int width = container.width - lp.marginLeft - lp.marginRight;
    int height = container.height - lp.marginTop - lp.marginBottom;
    int count = container.childCount;
    for (int i = 0; i < count; i++) {
      Widget child = container.children[i];
      // Children whose margins are the shared NONE instance are skipped and keep their bounds.
      if (child.margins != LayoutParams.NONE) placeWithGravity(child, curX, curY, width, height);
    }
  }

  @Override
  public final void measure(Container container, Bounds out, int maxWidth, int maxHeight) {
    out.left = maxWidth;
    out.top = maxHeight;
  }
}
