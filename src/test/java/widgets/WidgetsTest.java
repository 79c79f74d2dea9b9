/*
 * Builds widgets directly, without the game, and checks focus, text measuring and scrolling. The
 * fake font gives each character a width equal to its size, so "ab" at size 10 measures 20.
 * Scrolling uses only Game.frameTime, set here by hand.
 */
package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.Bounds;
import mojo.Game;
import org.junit.Test;

/** The toolkit's own bookkeeping, on widgets built without the game. */
public class WidgetsTest {
    private static TextMetrics font(int size) {
        return new TextMetrics() {
            // Line height equals the size and there is no descent, so widths and heights are
            // simple multiples of the size.
            public int lineHeight() { return size; }
            public int descent() { return 0; }
            public int blankLineHeight() { return size; }
            public int measureChars(char[] chars, int offset, int count) { return count * size; }
            // Text building is not needed by these tests, so no builder is given.
            public TextBuilder createBuilder() { return null; }
        };
    }

    @Test
    public void removeAllDropsFocusHeldInsideARemovedFocusContainer() {
        FocusContainer root = new FocusContainer();
        FocusContainer row = new FocusContainer();
        Widget button = new Widget();
        root.addChild(row);
        row.addChild(button);
        root.setFocused(button);
        root.removeAll();
        // The focused button went away with its row, so focus falls back to the root itself.
        assertSame(root, root.focused);
    }

    @Test
    public void labelMeasuresWithANewFontForTheSameText() {
        Label label = new Label();
        Bounds size = new Bounds();
        label.setContent("ab", font(10));
        label.measure(size, 500, 500);
        // The measured width comes back in size.left: 2 characters × 10 = 20.
        assertEquals(20, size.left);
        label.setContent("ab", font(20));
        label.measure(size, 500, 500);
        // Same text with a size-20 font gives 40, so measure does not reuse the width from the
        // first font.
        assertEquals(40, size.left);
    }

    @Test
    public void aListScrollsToItsTargetOffsetAndThenLetsGo() {
        ScrollList list = new ScrollList();
        list.height = 100;
        list.contentHeight = 400;
        list.targetOffset = 200;
        Game.frameTime = 24;
        // Each update advances one 24 ms frame. The 300-frame cap ends the loop if the target is
        // never reached. A targetOffset of -1 means the scroll has finished and let go.
        for (int frame = 0; frame < 300 && list.targetOffset != -1; frame++) list.update();
        assertEquals(-1, list.targetOffset);
        assertEquals(200, list.scrollOffset);
    }
}
