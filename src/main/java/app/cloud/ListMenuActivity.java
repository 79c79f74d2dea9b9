/*
 * Shows a confirmation dialog: the option strings become labels, and the answer buttons are picked
 * by columns. A value of 1 gives OK, 3 gives Cancel and OK, and anything else gives No and Yes.
 * Every answer path (button, key or back) plays the click sound and dispatches event 1 for the
 * positive answer or 0 for the negative one.
 */
package app.cloud;

import app.core.StringUtils;
import app.text.layout.TextMetrics;
import mojo.Base;
import widgets.Container;
import widgets.FocusContainer;
import widgets.Label;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.Widget;

public class ListMenuActivity extends MainMenuActivity {
    public String[] options;
    /**
     * optionCount is fixed at construction from the array length. columns chooses the button set
     * and defaults to the No/Yes pair.
     */
    public int optionCount, columns = 2;

    public ListMenuActivity(String[] options) {
        this.options = options;
        optionCount = options.length;
    }

    @Override
    public final void buildContent(FocusContainer focus, Container parent) {
        // Top and bottom padding is cursorOffset percent of the screen width; e.g. 10 on a
        // 480-wide screen gives 48. Right padding is cursorSize.
        int verticalMargin = percentOfWidth(AppBase.cursorOffset);
        setBoxLayout(parent, 0, verticalMargin, AppBase.cursorSize, verticalMargin);
        parent.margins.gravityY = 0;
        parent.layout = new LinearLayout2(8, 2);
        LayoutParams labelParams = new LayoutParams();
        labelParams.gravityX = 5;
        labelParams.paddingLeft = 8;
        labelParams.paddingRight = 8;
        TextMetrics font = AppBase.headerFont;
        for (int i = 0; i < optionCount; i++) {
            String option = options[0 + i];
            // A blank entry produces no label but still uses up its index.
            if (StringUtils.isBlank(option)) continue;
            Label label = addScrollingText(AppBase.keyMask, option, font, parent, labelParams);
            label.alignment = 16;
        }
    }

    /**
     * Handle keyboard selection
     */
    @Override
    public final void onKeyPressed(int type) {
        // Key 13 always confirms. Keys 12 and 11 confirm and cancel only when columns is not 1.
        // These keys never reach MainMenuActivity's handleKeyPress; every other key goes to the
        // parent.
        if (type == 13) {
            playClickSound();
            dispatchEvent(1, null);
            return;
        }
        if (columns != 1) {
            if (type == 12) {
                playClickSound();
                dispatchEvent(1, null);
                return;
            }
            if (type == 11) {
                playClickSound();
                dispatchEvent(0, null);
                return;
            }
        }
        super.onKeyPressed(type);
    }

    @Override
    public final void addExtraItems(FocusContainer focus) {
        String label;
        switch (columns) {
            case 1:
                label = Base.NLS("OK");
                break;

            case 3:
                // Event id 2 is the negative button, which handleEvent maps to dispatchEvent(0).
                addButton(focus, 2, Base.NLS("CANCEL"), null, -1);
                label = Base.NLS("OK");
                break;

            default:
                addButton(focus, 2, Base.NLS("NO"), null, -1);
                label = Base.NLS("YES");
                break;
        }
        // The positive button always has id 1 and uses the command-button style, text before icon.
        addCommandButton(focus, 1, label, null);
    }

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        // source must be a Widget. Ids other than 1 and 2 are ignored.
        int id = ((Widget) source).eventId;
        if (id == 2) {
            playClickSound();
            dispatchEvent(0, null);
        } else if (id == 1) {
            playClickSound();
            dispatchEvent(1, null);
        }
    }

    @Override
    public final void dispatchBack() {
        // Back counts as the negative answer and skips the overlay guard in
        // MainMenuActivity.dispatchBack.
        playClickSound();
        dispatchEvent(0, null);
    }
}
