/*
 * Draws nothing and measures as one pixel each way.
 */
package widgets;

import mojo.Bounds;

public final class Spacer extends Widget {
  @Override
  public final void paint() {}

  @Override
  public final void measure(Bounds out, int width, int height) {
    out.left = 1;
    out.top = 1;
  }
}
