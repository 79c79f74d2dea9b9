/*
 * A horizontal value slider from 0 to maxValue. The pointer's position inside padX maps in
 * proportion to a value, and keys step by a tenth of maxValue. setValue clamps and fires
 * dispatchEvent only on change. paint draws the thumb at the padded origin and clips the fill to
 * the filled width, or draws it whole at maxValue.
 */
package widgets;

import mojo.Bounds;
import mojo.SpriteItem;
import util.ByteArrayUtil;

public final class Slider extends Widget {
  public int padX;
  public int padY;
  public int value;
  public int maxValue;
  public SpriteItem fillView;
  public SpriteItem thumbView;

  public Slider() {
    clickable = true;
    maxValue = 100;
  }

  @Override
  public final void measure(Bounds out, int width, int height) {
    out.left = thumbView.width + padX * 2;
    out.top = thumbView.height + padY * 2;
  }

  @Override
  public final void paint() {
    int baseX = left + padX;
    int baseY = top + padY + Widget.insetTop;
    if (value == maxValue) {
      thumbView.setPosition(baseX, baseY, 0);
      fillView.setPosition(baseX, baseY, 0);
    } else {
      thumbView.setPosition(baseX, baseY, 0);
      int fillAvailable = width - padX * 2;
      int fillWidth = value * fillAvailable / maxValue;
      if (fillWidth > 0) {
        fillView.applyClip(fillWidth, fillView.height, baseX, baseY);
      }
    }
  }

  @Override
  public final void onRelease(int x, int y) {}

  @Override
  public final void onPointerMove(int x, int y) {
    int localX = x - left - padX;
    int effectiveWidth = width - padX * 2;
    // Example: width 220, padX 10, maxValue 100. A pointer 110 right of left gives localX 100, and
    // 100 * 100 / 200 = 50, raised to 51 because localX > 0. Points left of the track clamp to 0.
    int newValue = (localX * maxValue) / effectiveWidth;
    if (localX > 0) newValue++;
    setValue(newValue);
  }

  @Override
  public final void onPress(int x, int y) {
    int localX = x - left - padX;
    int effectiveWidth = width - padX * 2;
    int newValue = (localX * maxValue) / effectiveWidth;
    if (localX > 0) newValue++;
    setValue(newValue);
  }

  @Override
  public final void onKey(int key) {
    int step = maxValue / 10;
    switch (key) {
      case 11:
        setValue(value - step);
        break;
      case 12:
        setValue(value + step);
        break;
    }
  }

  @Override
  public final boolean acceptsKey(int key) {
    return key < 31 && (1 << key & 6144) != 0;
  }

  public final void setValue(int newValue) {
    int clamped = ByteArrayUtil.clamp(newValue, 0, maxValue);
    if (value != clamped) {
      value = clamped;
      dispatchEvent(clamped, null);
    }
  }
}
