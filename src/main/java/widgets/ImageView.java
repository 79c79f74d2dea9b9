/*
 * Shows the sprite in image, tinted with color and centered in the widget's bounds. It measures as
 * the sprite's own size whatever space is offered.
 */
package widgets;

import mojo.Bounds;
import mojo.SpriteItem;

public final class ImageView extends Widget {
  public SpriteItem image;
  public int color = -1;

  @Override
  public final void measure(Bounds out, int maxWidth, int maxHeight) {
    out.left = image.width;
    out.top = image.height;
  }

  @Override
  public final void paint() {
    int offX = left;
    int offY = top + Widget.insetTop;
    int w = width;
    int h = height;
    image.color = color;
    image.setPosition(offX + w / 2, offY + h / 2, 48);
  }
}
