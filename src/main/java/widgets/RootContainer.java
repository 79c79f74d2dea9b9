/*
 * Clickable FILL-gravity container that paints its press highlight under its children.
 */
package widgets;

public class RootContainer extends Container {
  public boolean selected;

  public RootContainer() {
    clickable = true;
    margins = LayoutParams.FILL;
  }

  @Override
  public void paint() {
    drawPressHighlight();
    super.paint();
  }
}
