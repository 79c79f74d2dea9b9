/*
 * Shows a labelled value as a tappable row that opens a text prompt, which is either the
 * platform's own prompt or an in-game TextInputDialog. A tap first dispatches event 1 with the
 * current value, and only then reads hint, so a listener can set the pre-filled text in time. The
 * prompt's event 0 carries the entered text, which is passed on as event 2 unless it equals hint.
 * setValue updates the shown label after buildUi has run.
 */
package app.cloud;

import app.text.layout.TextMetrics;
import game.VoiceManager;
import mojo.Entity;
import mojo.Game;
import mojo.Platform;
import widgets.Label;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.RootContainer;
import widgets.ScrollList;

public final class TextInput extends InputBase {
    public String value;

    public RootContainer inputElement;

    public int maxLength;

    /**
     * Initial text of the prompt; a submission equal to it is dropped.
     */
    public String hint;

    public Label labelElement;

    /**
     * Only event 0 from this latest prompt is accepted as the result.
     */
    public Entity pendingRequest;

    public final void buildUi(ScrollList scrollList) {
        TextMetrics textMetrics = AppBase.accentFont;
        LayoutParams borderGraphic = MainMenuActivity.getBorderGraphic(1, 3);
        LayoutParams innerMargins = MainMenuActivity.getBorderGraphic(5, 3);
        LinearLayout2 linearLayout2 = new LinearLayout2(0, 2);
        RootContainer rootContainer = new RootContainer();
        rootContainer.layout = linearLayout2;
        rootContainer.margins = innerMargins;
        rootContainer.addListener(this);
        // An unset value becomes "" before the label is made from it.
        if (this.value == null) {
            this.value = "";
        }
        String str = this.text;
        MainMenuActivity.addTextItem(AppBase.animSpeed, str, textMetrics, rootContainer, borderGraphic);
        String str2 = this.value;
        this.labelElement = MainMenuActivity.addTextItem(AppBase.animFrames, str2, textMetrics, rootContainer, borderGraphic);
        scrollList.addChild(rootContainer);
        this.inputElement = rootContainer;
    }

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        if (source instanceof RootContainer) {
            this.dispatchEvent(1, this.value);
            // A disabled field still reports taps but opens no prompt.
            if (this.enabled) {
                VoiceManager.playNext();
                String str = this.text;
                String str2 = this.hint;
                Entity entity;
                // Either the platform's own text prompt or an in-game dialog
                if (Platform.isSettingSet(5) && Platform.isSettingSet(9) || !Platform.isSettingSet(4) && !Platform.isSettingSet(10)) {
                    int i = this.maxLength;
                    mojo.TextInputDialog prompt = new mojo.TextInputDialog();
                    entity = prompt;
                    prompt.title0 = str;
                    prompt.message0 = null;
                    prompt.initialText = str2;
                    prompt.maxLength = i;
                    Platform.context.runOnUiThread(prompt);
                } else {
                    TextInputDialog dialog = new TextInputDialog(this.maxLength, str, str2);
                    // The second assignment leaves the dialog's parent as the screen current at
                    // tap time.
                    dialog.parent = this.owner;
                    Game game = Game.instance;
                    dialog.parent = game.screen;
                    game.switchScreen(dialog);
                    // The result entity sends event 0 with the text on OK, or event 1 on cancel;
                    // only 0 is handled here.
                    entity = dialog.result;
                }
                this.pendingRequest = entity;
                entity.addListener(this);
            }
        } else if (source == this.pendingRequest && eventType == 0) {
            String str3 = (String) data;
            if (!Platform.equalsSafe(str3, this.hint)) {
                this.dispatchEvent(2, str3);
            }
        }
    }

    public final void setValue(String value) {
        // An equal value skips the relayout, and the label is touched only once buildUi has
        // created it.
        if (!Platform.equalsSafe(value, this.value)) {
            this.value = value;
            Label label = this.labelElement;
            if (label != null) {
                label.setText(value);
                this.labelElement.onResize();
            }
        }
    }
}
