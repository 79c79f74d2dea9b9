/*
 * A menu screen kept as one static instance: it shows one text line, adds the help button, and
 * reacts only to event 1.
 */
package app.cloud;

import widgets.Container;
import widgets.FocusContainer;
import widgets.LayoutParams;

/**
 * The ABOUT screen of the title menu: the product name and version, and a BACK button.
 */
public final class AboutScreen extends MainMenuActivity {
    public static AboutScreen instance = new AboutScreen();

    @Override
    public final void buildContent(FocusContainer focus, Container parent) {
        addTextItem(AppBase.keyMask, AppBase.titleText, AppBase.emphasisFont, parent, LayoutParams.FILL).alignment = 48;
    }

    @Override
    public final void addExtraItems(FocusContainer focus) {
        addHelpButton(focus);
    }

    @Override
    public final void onItemChosen(int eventId) {
        // Event 1 plays the click and goes back; every other id is ignored.
        if (eventId == 1) {
            playClickSound();
            dispatchBack();
        }
    }
}
