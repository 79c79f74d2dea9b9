/*
 * A numeric spinner held in [minValue, maxValue]. A press in the upper half adds one and in the
 * lower half subtracts one. Further pointer moves repeat that step, faster over time. setValue
 * marks the widget dirty and fires dispatchEvent. refresh rebuilds the text lazily. While dirty,
 * paint hands the widget to Platform.addPending and draws nothing. The value text sits left of
 * center and the label sprite right of it.
 */
package widgets;

import app.core.IntBuffer;
import mojo.Bounds;
import mojo.Platform;
import mojo.SpriteItem;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import util.ByteArrayUtil;

public final class NumberPicker extends Widget {
  public int minValue;
  public int maxValue;
  public int value;
  /**
   * -1 forces the first refresh to lay out the text; textWidth -1 means the width has not been
   * measured yet.
   */
  public int shownValue = -1;
  public TextBuilder valueText;
  public SpriteItem label;
  public TextMetrics font;
  public IntBuffer textBuffer;
  public int textColor = -1;
  public int textWidth = -1;
  public boolean dirty = true;
  public int direction;
  public int ticks;

  public NumberPicker() {
    clickable = true;
    minValue = 0;
    maxValue = 100;
    textBuffer = new IntBuffer(16);
  }

  @Override
  public final void measure(Bounds out, int width, int height) {
    refresh();
    // The 8 matches the 4-pixel gaps on each side of center that paint uses.
    out.left = 8 + textWidth + label.width;
    int lineHeight = font.lineHeight();
    int labelHeight = label.height;
    if (lineHeight <= labelHeight) {
      out.top = labelHeight;
    } else {
      out.top = lineHeight;
    }
  }

  public final void refresh() {
    if (!dirty) return;
    dirty = false;
    if (valueText == null) {
      valueText = font.createBuilder();
      valueText.setColor(textColor);
    }
    // Width reserved for the text is measured once, from the largest value.
    if (textWidth == -1) {
      textBuffer.length = 0;
      // Later changes to maxValue keep the old width unless textWidth is set back to -1.
      textBuffer.appendInt(maxValue);
      textWidth = font.measureChars(textBuffer.chars, 0, textBuffer.length);
    }
    int current = value;
    if (shownValue != current) {
      shownValue = current;
      textBuffer.length = 0;
      textBuffer.appendInt(current);
      valueText.layoutBuffer(textBuffer, 0);
    }
  }

  @Override
  public final void paint() {
    if (dirty) {
      Platform.addPending(this);
      return;
    }
    int drawX = left;
    int drawY = top + Widget.insetTop;
    int drawWidth = width;
    int drawHeight = height;
    int centerX = drawX + drawWidth / 2;
    int centerY = drawY + drawHeight / 2;
    valueText.setPosition(centerX - 4, centerY, 34);
    label.setPosition(centerX + 4, centerY, 33);
  }

  @Override
  public final void onPointerMove(int x, int y) {
    ticks++;
    int count = ticks;
    // Moves 1 to 9 do nothing. From move 10, every eighth move steps: by 1, then by 5 once more
    // than 40 moves past 10, then by 10 past 100.
    if (count < 10) return;
    int adjustedCount = count - 10;
    if (adjustedCount % 8 != 0) return;
    int acceleration = 1;
    if (adjustedCount > 100) {
      acceleration = 10;
    } else if (adjustedCount > 40) {
      acceleration = 5;
    }
    setValue(direction * acceleration + value);
    refresh();
  }

  @Override
  public final void onRelease(int x, int y) {}

  @Override
  public final void onPress(int x, int y) {
    int dir = 1;
    int y2 = y - top;
    int h2 = height / 2;
    if (y2 >= h2) {
      dir = -1;
    }
    setValue(value + dir);
    refresh();
    // The direction and the reset counter are what onPointerMove repeats.
    ticks = 0;
    direction = dir;
  }

  @Override
  public final void onKey(int key) {
    switch (key) {
      case 11:
        setValue(value - 1);
        break;
      case 12:
      case 13:
        setValue(value + 1);
        break;
    }
    refresh();
  }

  @Override
  public final boolean acceptsKey(int key) {
    return key < 31 && (1 << key & 14336) != 0;
  }

  public final void setValue(int newValue) {
    int clamped = ByteArrayUtil.clamp(newValue, minValue, maxValue);
    // Only a real change marks dirty and fires the event, so repeats clamped at a bound stay
    // silent.
    if (value != clamped) {
      dirty = true;
      value = clamped;
      dispatchEvent(clamped, null);
    }
  }

  @Override
  public final void run() {
    refresh();
  }

  @Override
  public final void onResize() {
    refresh();
  }
}
