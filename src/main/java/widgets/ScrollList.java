/*
 * A vertical scrolling list. Children keep unscrolled bounds over the full contentHeight and are
 * painted shifted up by scrollOffset, with only those that overlap the view drawn. A press goes to
 * the clickable child under the scrolled point. Moving past 6 pixels starts a drag, and release
 * turns the last move into a fling that update slows each frame. Without a drag, a targetOffset
 * other than -1 makes update glide toward it.
 */
package widgets;

import mojo.Bounds;
import mojo.Game;
import mojo.GlPrimitives;
import mojo.GlRenderer;
import util.ByteArrayUtil;

public final class ScrollList extends Container {
  public static final LinearLayout2 columnLayout = new LinearLayout2(0, 2);
  public int scrollOffset;
  public int contentHeight;
  public int scrollbarUntil;
  public boolean scrollbarVisible = true;
  public Bounds clipRect = new Bounds();
  public Widget pressedChild;
  public boolean dragging;
  public int dragDelta;
  public int lastY;
  public float flingVelocity;
  public int targetOffset = -1;

  public ScrollList() {
    clickable = true;
    layout = columnLayout;
    margins = LayoutParams.FILL;
  }

  @Override
  public final void onResize() {
    int saved = height;
    // Lay the children out over the full content height, not the visible height.
    height = (short) contentHeight;
    layout.layoutChildren(this);
    height = (short) saved;
    // paint keeps the bar up until 360 after scrollbarUntil, so a resize shows it for 540.
    scrollbarUntil = Game.now + 180;
  }

  @Override
  public final void update() {
    int maxScroll = Math.max(0, contentHeight - height);
    float frameTime = Game.frameTime / 720f;
    float velocity = flingVelocity;
    if (velocity != 0f) {
      float currentScroll = scrollOffset;
      float velScale = velocity * frameTime;
      // Example: offset 100, velocity 600, frameTime 0.05 gives 100 - 30 = 70, clamped to [0,
      // maxScroll]. A step that hits an end leaves the offset unchanged and stops the fling.
      float clampedScroll = Math.min(Math.max(currentScroll - velScale, 0), maxScroll);
      float scrollDelta = clampedScroll - scrollOffset;
      scrollOffset = (int) clampedScroll;
      if (scrollDelta == 0f) {
        flingVelocity = 0f;
      }
      float deceleration = 300f * frameTime;
      float currentVelocity = flingVelocity;
      // Velocity moves toward zero by at most deceleration, without crossing zero: 600 loses 15 at
      // frameTime 0.05, and 10 becomes 0.
      flingVelocity =
          Math.min(Math.max(-currentVelocity, -deceleration), deceleration) + currentVelocity;
    }
    if (!dragging && targetOffset != -1) {
      int targetDiff = targetOffset - scrollOffset;
      // Moves toward the target at up to 1000 px a second.
      float maxStep = frameTime * 1000f;
      scrollOffset =
          (int) (Math.min(Math.max(targetDiff, -maxStep), maxStep) + scrollOffset);
      if (scrollOffset == targetOffset) {
        targetOffset = -1;
      }
    }
  }

  @Override
  public final void paint() {
    clipRect.left = left;
    clipRect.top = top + scrollOffset;
    clipRect.right = width;
    clipRect.bottom = height;
    boolean useScissor = scrollbarVisible;
    if (useScissor) {
      GlPrimitives.setScissor(0, top, Game.width, height);
    }
    // Every child adds insetTop when drawing, so shifting it moves them all up without touching
    // their bounds. The loop must restore it.
    insetTop -= scrollOffset;
    for (int i = 0; i < childCount; i++) {
      Widget child = children[i];
      if (!child.visible) continue;
      Bounds cb = clipRect;
      Bounds childBounds = child.getBounds();
      {
        if (cb == childBounds
            || childBounds.left < cb.left + cb.right
                && childBounds.top < cb.top + cb.bottom
                && childBounds.left + childBounds.right > cb.left
                && childBounds.top + childBounds.bottom > cb.top) child.paint();
      }
    }
    insetTop += scrollOffset;
    GlRenderer.setScissorEnabled(false);
    if (contentHeight > height) {
      int now = Game.now;
      if (dragging || flingVelocity != 0) {
        scrollbarUntil = now;
      }
      if (now < scrollbarUntil + 360) {
        int totalHeight = contentHeight;
        int viewHeight = height;
        // Example: view 200 over content 800 gives a 50-pixel bar, and offset 300 puts it at 75.
        int barHeight = viewHeight * viewHeight / totalHeight;
        int barY = scrollOffset * viewHeight / totalHeight;
        GlPrimitives.drawQuad(-2139062144, left + width - 6, top + barY, 3.0F, barHeight);
      }
    }
  }

  @Override
  public final void measure(Bounds outDimensions, int containerWidth, int containerHeight) {
    // Measuring with unlimited height yields the full contentHeight; the reported size is then
    // capped to the space offered.
    super.measure(outDimensions, containerWidth, Integer.MAX_VALUE);
    contentHeight = outDimensions.top;
    outDimensions.left = Math.min(outDimensions.left, containerWidth);
    outDimensions.top = Math.min(outDimensions.top, containerHeight);
  }

  @Override
  public final Widget getChildAt(int x, int y) {
    // Hit tests end here, so onPress does the forwarding itself in content coordinates.
    return this;
  }

  @Override
  public final int getHeight() {
    return contentHeight;
  }

  @Override
  public final void onPress(int x, int y) {
    boolean wasFlinging = flingVelocity != 0f;
    flingVelocity = 0f;
    dragDelta = 0;
    lastY = y;
    targetOffset = -1;
    dragging = false;
    pressedChild = null;
    // A press that stops a fling does nothing else.
    if (wasFlinging) return;
    int scrolledY = y + scrollOffset;
    Widget child = super.getChildAt(x, scrolledY);
    if (child != null) {
      do {
        if (child.clickable) break;
        child = child.parent;
      } while (true);
      if (child == this) child = null;
    }
    pressedChild = child;
    if (child != null) child.onPress(x, scrolledY);
  }

  @Override
  public final void onPointerMove(int x, int y) {
    int maxScroll = Math.max(0, contentHeight - height);
    int delta = y - lastY;
    // Scaled by 30, the last move becomes the fling velocity when onRelease ends a drag.
    dragDelta = delta * 30;
    int newScroll = ByteArrayUtil.clamp(scrollOffset - delta, 0, maxScroll);
    // lastY stays at the press point until dragging starts, so the 6-pixel threshold measures
    // total travel.
    if (!dragging && Math.abs(scrollOffset - newScroll) > 6) {
      dragging = true;
    }
    if (dragging) {
      scrollOffset = newScroll;
      lastY = y;
    }
    Widget child = pressedChild;
    if (child != null) {
      child.onPointerMove(x, y + scrollOffset);
    }
  }

  @Override
  public final void onRelease(int x, int y) {
    Widget child = pressedChild;
    if (child != null) {
      if (dragging) child.onRelease(-1, -1);
      else child.onRelease(x, y + scrollOffset);
    }
    // Example: a last move of 4 pixels down gives velocity 120.
    if (dragging) flingVelocity = dragDelta;
    dragging = false;
    pressedChild = null;
    targetOffset = -1;
  }
}
