/*
 * Implements an editable text field whose characters live in a gap buffer with head as the gap's
 * start and tail as its end, so a logical index i maps to i before head and to i + tail - head
 * from head on. length counts the characters and cursor is a logical index kept between 0 and
 * length. Key and character handlers change the buffer and cursor, and set dirty when the text
 * changes. refresh then copies the text into the shared buffer, lays it out in the builder and
 * recomputes textWidth, the caret's x offset. paint uses textWidth to draw a blinking caret.
 */
package widgets;

import app.core.IntBuffer;
import app.net.GapBuffer;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.Bounds;
import mojo.GlPrimitives;

public final class TextField extends Widget {

    /**
     * Static and shared by all fields; each reader sets length to 0 before filling it.
     */
    public static IntBuffer sharedBuffer = new IntBuffer();
    public TextBuilder textView;
    public TextMetrics renderer;
    public GapBuffer gapBuffer = new GapBuffer();

    // passed to setFont and used as the caret's colour
    public int textColor = -1;

    public int cursor;
    public int length;
    public int textWidth;
    public int maxLength = Integer.MAX_VALUE;

    public boolean dirty = true;

    public TextField() {
        this.clickable = true;
        // Constructor: makes the field clickable and gives it FILL layout params.
        this.margins = LayoutParams.FILL;
    }

    @Override
    public final void paint() {
        refresh();

        int left = this.left;
        int top = this.top + insetTop;
        int height = this.height;
        textView.setColor(textColor);
        textView.setPosition(left, top, 0);

        // draw the blinking caret
        int caretWidth = 2;
        // blinkTicks rises by one per paint, and bit 0x10 flips every 16 paints, so the caret
        // shows for 16 paints and then hides for 16.
        if ((++blinkTicks & 0x10) != 0) {
            GlPrimitives.drawQuad(textColor, left + textWidth, top, caretWidth, height);
        }
    }

    public int blinkTicks;

    public final void updateLayout() {
        // find cursor position
        sharedBuffer.length = 0;
        gapBuffer.readInto(sharedBuffer, length);
        // The width of the first cursor characters is the caret's offset from the left edge.
        textWidth = renderer.measureChars(sharedBuffer.chars, 0, cursor);
    }

    public final void refresh() {
        // Runs only after an edit; cursor moves call updateLayout instead and keep the existing
        // layout.
        if (!dirty) return;
        dirty = false;
        if (textView == null)
            textView = renderer.createBuilder();

        sharedBuffer.length = 0;
        gapBuffer.readInto(sharedBuffer, length);
        textView.layoutBuffer(sharedBuffer, 0);

        // find cursor position
        textWidth = renderer.measureChars(sharedBuffer.chars, 0, cursor);
    }

    @Override
    public final boolean acceptsKey(int key) {
        // Every key code is routed here, not just enter as in the base widget.
        return true;
    }

    @Override
    public final void measure(Bounds size, int maxW, int maxH) {
        refresh();
        // The width is that of the laid-out text and the height one line, whatever maxW and maxH
        // are.
        size.left = textView.getWidth();
        size.top = renderer.lineHeight();
    }

    @Override
    public final void onResize() {
        refresh();
    }

    @Override
    public final void onKey(int keyCode) {
        boolean dirty;
        switch (keyCode) {
            case 12: // right
                if (cursor < length) {
                    cursor++;
                }
                updateLayout();
                break;
            case 11: // left
                if (cursor > 0) {
                    cursor--;
                }
                updateLayout();
                break;
            case 65544: // backspace
                // Starts from the current flag so that a backspace at position 0 keeps any pending
                // refresh.
                dirty = this.dirty;
                if (cursor > 0) {
                    // The character removed is the one just before the cursor, at logical index
                    // pos.
                    int pos = --cursor;
                    int head = gapBuffer.head;
                    // If the gap already starts at pos, the character sits at tail and raising
                    // tail drops it; if it sits just before the gap, lowering head drops it;
                    // otherwise grow moves the gap to pos first, as in onChar.
                    if (pos != head) {
                        if (pos == head - 1) {
                            gapBuffer.head = head - 1;
                        } else {
                            gapBuffer.grow(pos);
                            gapBuffer.tail++;
                        }
                    } else {
                        gapBuffer.tail++;
                    }
                    length--;
                    dirty |= true;
                }
                this.dirty = dirty;
                break;
            case 65663: // delete
                dirty = this.dirty;
                if (cursor < length) {
                    // Delete removes the character at the cursor and leaves the cursor where it
                    // is, using the same three gap cases as backspace.
                    int pos = cursor;
                    int head = gapBuffer.head;
                    if (pos != head) {
                        if (pos == head - 1) {
                            gapBuffer.head = head - 1;
                        } else {
                            gapBuffer.grow(pos);
                            gapBuffer.tail++;
                        }
                    } else {
                        gapBuffer.tail++;
                    }
                    length--;
                    dirty |= true;
                }
                this.dirty = dirty;
                break;
            case 9: // home: back to the previous line break
                while (cursor > 0) {
                    cursor--;
                    // Logical index converted to an array index by skipping the gap; the loop
                    // stops with the cursor on the newline itself, or at 0.
                    int index = cursor >= gapBuffer.head ? cursor + gapBuffer.tail - gapBuffer.head : cursor;
                    if (((char[]) gapBuffer.data)[index] == '\n')
                        break;
                }
                updateLayout();
                break;
            case 10: // end: forward to the next line break
                while (cursor < length) {
                    // Same index mapping as home; the cursor stops on a newline or at length.
                    int index = cursor >= gapBuffer.head ? gapBuffer.tail - gapBuffer.head + cursor : cursor;
                    if (((char[]) gapBuffer.data)[index] == '\n')
                        break;
                    cursor++;
                }
                updateLayout();
                break;
            case 13: // enter
                // Enter fires event id 0, the same as a carriage return typed in onChar.
                dispatchEvent(0, null);
                break;
            default:
        }
        // Rebuilds the layout only if an edit set dirty.
        refresh();
    }

    @Override
    public final void onChar(char c) {
        // Characters below space other than '\r' are ignored.
        if (c == '\r') {
            dispatchEvent(0, null);
        } else if (c >= ' ') {
            if (length < maxLength) {
                // Only letters, digits and the characters in " .,*+-" are inserted, and only while
                // length is below maxLength.
                if ((c >= 'a' && c <= 'z')
                        || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9')
                        || " .,*+-".indexOf(c) != -1
                ) {
                    GapBuffer gapBuffer = this.gapBuffer;
                    int cursor = this.cursor;
                    // move the gap to the cursor before inserting
                    if (cursor != gapBuffer.head) {
                        gapBuffer.grow(cursor);
                    }
                    ((char[]) gapBuffer.data)[cursor] = c;
                    // Inserting advances head; if that closes the gap, grow is called so the next
                    // insert has space.
                    if (++gapBuffer.head == gapBuffer.tail)
                        gapBuffer.grow(gapBuffer.head);
                    this.cursor++;
                    length++;
                    dirty = true;
                }
            }
            // Runs for any printable character, but rebuilds the layout only if one was inserted.
            refresh();
        }
    }

    public final String getText() {
        GapBuffer gapBuffer = this.gapBuffer;
        int length = this.length;
        int head = gapBuffer.head;
        String text;
        // When the whole text lies before the gap, it is one slice from 0.
        if (length <= head) {
            text = new String((char[]) gapBuffer.data, 0, length);
        } else if (head < 0) {
            text = new String((char[]) gapBuffer.data, gapBuffer.tail - head, length);
        } else {
            // the text is split by the gap
            IntBuffer buffer = new IntBuffer();
            buffer.append((char[]) gapBuffer.data, 0, head);
            buffer.append((char[]) gapBuffer.data, gapBuffer.tail, length - head);
            text = buffer.toString();
        }
        return text;
    }

}
