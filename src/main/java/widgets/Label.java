/*
 * Holds a text string and the metrics that render it, and lays the text out lazily. setContent and
 * setText mark the label dirty and set cachedWidth to Integer.MAX_VALUE. While dirty, paint only
 * queues the label with Platform.addPending, and run then calls updateText to rebuild the
 * builder's layout. Once clean, paint places the builder using the alignment bits and the margins.
 * measure caches the last measured size and, when it recomputes, sets dirty again so the next
 * paint schedules another layout.
 */
package widgets;

import app.core.IntBuffer;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.Base;
import mojo.Bounds;
import mojo.Platform;

public final class Label extends Widget {

    public TextBuilder textView;
    public TextMetrics renderer;
    public String text;
    public int alignment;
    // wraps the text to the available width
    public boolean masked;
    public int textColor = -1;
    public boolean dirty = true;

    public int cachedWidth;
    public int cachedHeight;

    /**
     * Sets the text together with the metrics used to render it.
     */
    public final void setContent(String newText, TextMetrics newRenderer) {
        // A new renderer disposes of the builder, so updateText recreates it from the new metrics,
        // and of the cached size, so measure uses them too.
        if (renderer != newRenderer) {
            renderer = newRenderer;
            if (textView != null) textView.dispose();
            textView = null;
            cachedWidth = Integer.MAX_VALUE;
            dirty = true;
        }
        setText(newText);
    }

    public final void setText(String newText) {
        // Equal text returns early, keeping the current layout and cached size; any real change
        // forces a remeasure and a relayout.
        if (Platform.equalsSafe(text, newText)) return;
        text = newText;
        cachedWidth = Integer.MAX_VALUE;
        dirty = true;
    }

    public final void updateText(int width) {
        // The flag is cleared before the work is done, so further run calls do nothing until
        // setText, setContent, measure or dispose set it again.
        if (!dirty) return;
        dirty = false;
        // The builder is created lazily from the current renderer; setContent clears it when the
        // metrics change.
        if (textView == null) {
            textView = renderer.createBuilder();
        }
        String content;
        // When masked is set, the text is wrapped to the given width (the widget's own width when
        // called from run or onResize) before layout.
        if (masked) content = renderer.wrapText(width, text);
        else content = text;
        textView.layoutString(alignment, content);
    }

    @Override
    public final void paint() {
        if (dirty) {
            // the text is laid out by run()
            Platform.addPending(this);
        } else {
            int left = this.left;
            int top = this.top + insetTop;
            int width = this.width;
            int height = this.height;

            drawPressHighlight();
            // With no alignment bit set, flags stay 0 and the text is anchored at the top-left
            // corner inside the margins; otherwise flags mirror the chosen bits so setPosition
            // anchors it at x, y, e.g. left 10 and width 100 centred gives x = 60.
            int flags = 0;
            int x = left + margins.marginLeft;
            int y = top + margins.marginTop;
            if ((alignment & 0x10) != 0) {
                // centred horizontally
                x = left + (width >> 1);
                flags = 0x10;
            } else if ((alignment & 2) != 0) {
                // right aligned
                x = left + width - margins.marginRight;
                flags = 2;
            }
            if ((alignment & 0x20) != 0) {
                // centred vertically
                y = top + (height >> 1);
                flags |= 0x20;
            } else if ((alignment & 8) != 0) {
                // bottom aligned
                y = top + height - margins.marginBottom;
                flags |= 8;
            }

            textView.setColor(textColor);
            textView.setPosition(x, y, flags);
        }
    }

    @Override
    public final void run() {
        // Runs as the pending callback queued by paint while the label is dirty.
        updateText(width);
    }

    @Override
    public final void onResize() {
        updateText(width);
        // force measure on next pass
        cachedWidth = Integer.MAX_VALUE;
    }

    @Override
    public final void measure(Bounds size, int maxWidth, int maxHeight) {
        // Reuses the cache when the offered width is at least the last measured width, e.g. text
        // measured at 80 pixels wide with maxWidth 120 reuses it, while maxWidth 60 measures
        // again.
        if (maxWidth >= cachedWidth) {
            size.left = cachedWidth;
            size.top = cachedHeight;
        } else {
            String text1 = masked ? renderer.wrapText(maxWidth, text) : text;
            // The text is copied into the shared static character buffer of TextMetrics, which is
            // cleared first because other callers reuse it.
            IntBuffer chars = TextMetrics.charBuffer;
            chars.length = 0;
            chars.append(text1);
            Bounds measured = renderer.measureBlock(chars.chars, chars.length);
            size.left = cachedWidth = measured.right;
            size.top = cachedHeight = measured.bottom;
            // The new size may change wrapping, so the layout is marked for rebuilding on the next
            // paint.
            dirty = true;
        }
    }

    @Override
    public final void dispose() {
        // Marking the label dirty makes the next paint schedule a fresh layout.
        Base tbuilder = textView;
        if (tbuilder != null) {
            tbuilder.dispose();
            dirty = true;
        }
    }

}
