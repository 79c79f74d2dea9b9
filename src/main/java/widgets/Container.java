package widgets;

import mojo.Bounds;

/**
 * addChild sets each child's parent to this container; the upward walks below follow that
 * link.
 */
public class Container extends Widget {
  public Layout layout = LinearLayout.HORIZONTAL;
  public static final Widget[] EMPTY_CHILDREN = new Widget[0];
  public Widget[] children = EMPTY_CHILDREN;
  public int childCount;

  public final void addChild(Widget child) {
    int minCapacity = childCount + 1;
    Widget[] arr = children;
    if (arr.length < minCapacity) {
      int growth = arr.length / 4;
      // Capacity grows by a quarter and rounds up to a multiple of 4: from 0 it grows to 4, and a
      // full 8 grows to 12.
      arr = new Widget[minCapacity + growth + 3 & -4];
      System.arraycopy(children, 0, arr, 0, children.length);
      children = arr;
    }
    arr[childCount++] = child;
    child.parent = this;
  }

  public final void removeAll() {
    int count = childCount;
    for (int i = 0; i < count; i++) {
      Widget child = children[i];
      child.parent = null;
      children[i] = null;
    }
    childCount = 0;
    Widget root = this;
    // Follows parent up to the top-most ancestor.
    while (true) {
      Widget parent = root.parent;
      if (parent == null) break;
      root = parent;
    }
    // Drop the focus of the root container if the focused widget is no longer in its tree.
    if (root instanceof FocusContainer) {
      FocusContainer fc = (FocusContainer) root;
      Widget focused = fc.focused;
      // focused is never null, because setFocused turns null into the container itself. It is
      // still in the tree only if its top-most ancestor is the root.
      while (true) {
        Widget parent = focused.parent;
        if (parent == null) break;
        focused = parent;
      }
      if (focused != fc) fc.setFocused(null);
    }
  }

  @Override
  public void measure(Bounds out, int maxWidth, int maxHeight) {
    layout.measure(this, out, maxWidth, maxHeight);
  }

  @Override
  public void onResize() {
    if (childCount > 0) {
      layout.layoutChildren(this);
    }
  }

  @Override
  public final void fitToChildren() {
    // The early return also keeps the MAX_VALUE and MIN_VALUE seeds out of the subtraction below.
    if (childCount == 0) return;

    int minX = Integer.MAX_VALUE,
        minY = Integer.MAX_VALUE,
        maxX = Integer.MIN_VALUE,
        maxY = Integer.MIN_VALUE;
    int count = childCount;
    for (int i = 0; i < count; i++) {
      Widget child = children[i];
      child.fitToChildren();
      Bounds b = child.getBounds();
      minX = Math.min(minX, b.left);
      minY = Math.min(minY, b.top);
      // right and bottom are added to left and top, so they act as width and height.
      maxX = Math.max(maxX, b.left + b.right);
      maxY = Math.max(maxY, b.top + b.bottom);
    }
    // The container's bounds become the union of its children's bounds.
    setBounds(minX, minY, maxX - minX, maxY - minY);
  }

  @Override
  public Widget getChildAt(int x, int y) {
    int state = Widget.visibleLayers;
    // The last child is tested first, so the child painted on top wins the hit.
    for (int i = childCount - 1; i >= 0; i--) {
      Widget child = children[i];
      int wid = child.layers;
      // A child counts only if it is visible and every bit of its layers is set in visibleLayers;
      // layers 0 always matches.
      if (child.visible & ((wid & state) == wid)) {
        if (child.containsPoint(x, y)) return child.getChildAt(x, y);
      }
    }
    return this;
  }

  @Override
  public void paint() {
    int state = Widget.visibleLayers;
    for (int i = 0; i < childCount; i++) {
      Widget child = children[i];
      int wid = child.layers;
      if (child.visible & ((wid & state) == wid)) child.paint();
    }
  }

  @Override
  public void update() {
    int count = childCount;
    Widget prev = null;
    // The children are linked through nextToUpdate in index order before any callback runs, and the walk
    // reads only that chain. Children whose parent is null are skipped.
    for (int i = count - 1; i >= 0; i--) {
      Widget child = children[i];
      child.nextToUpdate = prev;
      prev = child;
    }
    while (prev != null) {
      if (prev.parent != null) prev.update();
      prev = prev.nextToUpdate;
    }
  }
}
