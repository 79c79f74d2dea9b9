/*
 * Routes pointer and key input to one focused descendant, using the container itself to mean no
 * focus because setFocused stores it in place of null. A press hit-tests the children, climbs
 * parents to the nearest clickable widget and focuses it. Later moves, releases and keys go to
 * that widget. Each handler skips delivery when focused is the container, so events never loop
 * back into it.
 */
package widgets;

public class FocusContainer extends Container {
  public Widget focused;

  public FocusContainer() {
    clickable = true;
    focused = this;
  }

  public final void setFocused(Widget widget) {
    if (widget == null) widget = this;
    focused = widget;
  }

  @Override
  public final void onPointerMove(int x, int y) {
    // While nothing is focused, a move also picks the clickable widget under the pointer, so it
    // gets moves without a press.
    if (focused == this) {
      Widget child = getChildAt(x, y);
      if (child == null) child = this;
      else {
        do {
          if (child.clickable) break;
          child = child.parent;
        } while (true);
      }
      setFocused(child);
    }
    Widget widget = focused;
    if (widget != this) widget.onPointerMove(x, y);
  }

  @Override
  public final void onPress(int x, int y) {
    Widget child = getChildAt(x, y);
    if (child == null) child = this;
    else {
      do {
        if (child.clickable) break;
        child = child.parent;
      } while (true);
    }
    setFocused(child);
    Widget widget = focused;
    if (widget != this) widget.onPress(x, y);
  }

  @Override
  public void onRelease(int x, int y) {
    Widget widget = focused;
    if (widget != this) widget.onRelease(x, y);
  }

  @Override
  public final void onKey(int key) {
    Widget widget = focused;
    if (widget != this) widget.onKey(key);
  }

  @Override
  public final void onChar(char ch) {
    Widget widget = focused;
    if (widget != this) widget.onChar(ch);
  }

  @Override
  public void onKeyUp(int key) {
    Widget widget = focused;
    if (widget != this) widget.onKeyUp(key);
  }
}
