package widgets;

import mojo.Base;

/** Margins, padding, sizing modes and gravity of a widget, used by {@link Layout}. */
public final class LayoutParams extends Base {
  /**
   * OverlayLayout skips children whose params are this very instance; an equal copy is still
   * placed.
   */
  public static final LayoutParams NONE = new LayoutParams();
  public static final LayoutParams ZERO = LayoutParams.withGravity(0, 0);
  /**
   * Gravity 5 on both axes means fill in placeWithGravity, not centring.
   */
  public static final LayoutParams FILL = withGravity(5, 5);
  public int marginLeft, marginTop, marginRight, marginBottom;
  public int paddingLeft, paddingTop, paddingRight, paddingBottom;
  // 0 = fixed size capped to the available space, 1 = percent of the available space,
  // otherwise the measured size
  public int widthMode = 2;
  public int heightMode = 2;
  public int maxWidth, maxHeight;
  public int gravityX = 0;
  public int gravityY = 0;

  public static LayoutParams withGravity(int gravityX, int gravityY) {
    LayoutParams lp = new LayoutParams();
    lp.gravityX = gravityX;
    lp.gravityY = gravityY;
    return lp;
  }
}
