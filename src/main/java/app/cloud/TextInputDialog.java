/*
 * Runs an in-game text entry screen: a title, an optional hint line, one TextField pre-filled with
 * default text, and CANCEL and OK buttons. The outcome goes out on the result entity, as event 0
 * with the text for OK or an editor event, and event 1 with null for cancel or back. The screen
 * then closes. Callers such as TextInput listen on result.
 */
package app.cloud;

import mojo.Base;
import mojo.Entity;
import app.net.GapBuffer;
import widgets.Container;
import widgets.FocusContainer;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.TextField;
import app.text.layout.TextMetrics;

public final class TextInputDialog extends MainMenuActivity {
    public String initialText;

    public TextField editor;

    public int maxLength;

    public String hintText;

    public String defaultText;

    public Entity result;

    /**
     * i is the length limit, str the title and str2 the pre-filled text; hintText stays null, so
     * no hint line is built.
     */
    public TextInputDialog(int i, String str, String str2) {
        this.initialText = str;
        this.hintText = null;
        this.defaultText = str2;
        this.maxLength = i;
        this.result = new Entity();
    }

    @Override
    public final void dispatchBack() {
        // Going back also reports a cancel before closing.
        this.result.dispatchEvent(1, null);
        super.dispatchBack();
    }

    @Override
    public final int mapKeyCode(int i) {
        return i;
    }

    @Override
    public final void onShow() {
        super.onShow();
        // The editor is focused so typing starts at once.
        this.currentScreen.setFocused(this.editor);
    }

    @Override
    public final void handleEvent(int i, Object obj, Object obj2) {
        // Any event from the editor is treated as a submit. super.dispatchBack is used so the
        // overridden back does not also send the cancel event 1.
        if (obj == this.editor) {
            playClickSound();
            String text = this.editor.getText();
            this.result.dispatchEvent(0, text);
            super.dispatchBack();
            return;
        }
        super.handleEvent(i, obj, obj2);
    }

    @Override
    public final void onHide() {
        super.onHide();
    }

    @Override
    public final void buildContent(FocusContainer focusContainer, Container container) {
        // Margins of 80 on two sides and 15% of the width on the other two.
        int percentOfWidth = percentOfWidth(15);
        setBoxLayout(container, 80, percentOfWidth, 80, percentOfWidth);
        container.layout = new LinearLayout2(32, 2);
        TextMetrics textMetrics = AppBase.accentFont;
        if (this.initialText != null) {
            MainMenuActivity.addTextItem(AppBase.animSpeed, this.initialText, textMetrics, container, LayoutParams.ZERO);
        }
        if (this.hintText != null) {
            MainMenuActivity.addTextItem(AppBase.animFrames, this.hintText, textMetrics, container, LayoutParams.ZERO);
        }
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.gravityX = 5;
        this.editor = new TextField();
        // A font change clears textView and sets dirty so the field is rebuilt with that font.
        if (this.editor.renderer != textMetrics) {
            this.editor.renderer = textMetrics;
            this.editor.textView = null;
            this.editor.dirty = true;
        }
        this.editor.maxLength = this.maxLength;
        this.editor.textColor = AppBase.animFrames;
        this.editor.margins = layoutParams;
        this.editor.addListener(this);
        if (this.defaultText != null) {
            TextField textField = this.editor;
            String str = this.defaultText;
            // The text is written straight into the gap buffer, and head and tail of -1 mean an
            // empty gap. Length is data.length minus (tail - head), so "abc" gives length 3 with
            // the cursor at 3, the end.
            GapBuffer gapBuffer = textField.gapBuffer;
            gapBuffer.data = str.toCharArray();
            gapBuffer.head = -1;
            gapBuffer.tail = -1;
            GapBuffer gapBuffer2 = textField.gapBuffer;
            int i = gapBuffer2.tail - gapBuffer2.head;
            i = ((char[]) gapBuffer2.data).length - i;
            textField.length = i;
            textField.cursor = i;
            textField.dirty = true;
        }
        container.addChild(this.editor);
    }

    @Override
    public final void addExtraItems(FocusContainer focusContainer) {
        // Button ids 2 (CANCEL) and 1 (OK) match the ids in onItemChosen.
        addButton(focusContainer, 2, Base.NLS("CANCEL"), null, -1);
        addCommandButton(focusContainer, 1, Base.NLS("OK"), null);
    }

    @Override
    public final void onItemChosen(int i) {
        String text;
        if (i == 1) {
            playClickSound();
            text = this.editor.getText();
            this.result.dispatchEvent(0, text);
        } else if (i == 2) {
            playClickSound();
            this.result.dispatchEvent(1, null);
        } else {
            return;
        }
        // Closes without the overridden back, so only one result event is sent.
        super.dispatchBack();
    }
}
