/*
 * A modal layer: paints its content, then a full-screen quad, then a centered title when title is
 * set. Any release or key-up becomes dispatchEvent(1). titleText must be assigned whenever title
 * is.
 */
package widgets;

import mojo.Game;
import mojo.GlPrimitives;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;

public final class Overlay extends FocusContainer {
  public TextMetrics painter;
  public TextBuilder titleText;
  public String title;
  public FocusContainer content;

  public Overlay(TextMetrics painter) {
    this.painter = painter;
  }

  @Override
  public final void setBounds(int x, int y, int w, int h) {
    // content gets the same bounds so it moves with the overlay.
    if (content != null) content.setBounds(x, y, w, h);
    super.setBounds(x, y, w, h);
  }

  @Override
  public final void paint() {
    if (content != null) content.paint();
    int w = Game.width;
    int h = Game.height;
    GlPrimitives.drawQuad(-1610612736, 0, Widget.insetTop, w, h);
    if (title != null) titleText.setPosition(w / 2, h / 2, 48);
  }

  @Override
  public final void onRelease(int x, int y) {
    dispatchEvent(1, null);
  }

  @Override
  public final void onKeyUp(int key) {
    dispatchEvent(1, null);
  }
}
