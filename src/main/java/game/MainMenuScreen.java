/*
 * Builds the multiplayer menu and routes its choices to screens. buildContent always adds the
 * hotseat item. It adds the internet and local-network items only when the platform returns a
 * transport for the matching key, and wraps each such transport in an OnlineMatchScreen.
 * handleEvent maps the tapped widget's eventId to going back or attaching the chosen screen.
 */
package game;

import app.cloud.MainMenuActivity;
import mojo.Base;
import mojo.Platform;
import app.net.Transport;
import widgets.Container;
import widgets.FocusContainer;
import widgets.Widget;

/*
 * Multiplayer menu offering hotseat, internet and local network play.
 */
public final class MainMenuScreen extends MainMenuActivity {

    public static MainMenuScreen instance = new MainMenuScreen();

    public OnlineMatchScreen localNetMenu;
    public OnlineMatchScreen internetMenu;

    public MainMenuScreen() {
        // Overwrites the static instance, so it refers to the most recently constructed menu.
        instance = this;
    }

    @Override
    public final void addExtraItems(FocusContainer out) {
        addHelpButton(out);
    }

    @Override
    public final void buildContent(FocusContainer panel, Container root) {
        addListItem(root, this, 2, Base.NLS("Hotseat"));

        Transport ip;

        ip = Platform.getStorage("global");
        if (ip != null) {
            internetMenu = new OnlineMatchScreen(ip, true);
            addListItem(root, this, 3, Base.NLS("Internet"));
        }

        ip = Platform.getStorage("local");
        if (ip != null) {
            localNetMenu = new OnlineMatchScreen(ip, false);
            addListItem(root, this, 4, Base.NLS("Local Net"));
        }

        layoutItems(root);
    }

    @Override
    public final void handleEvent(int event, Object src, Object data) {
        VoiceManager.playNext();

        switch (((Widget) src).eventId) {
            case 1:
                dispatchBack();
                break;

            // These items exist only when their menu was created in buildContent, so the attached
            // screen is set.
            case 3:
                GameLoader.instance2.attachScreen(internetMenu);
                break;

            case 4:
                GameLoader.instance2.attachScreen(localNetMenu);
                break;

            case 2:
                GameLoader.instance2.attachScreen(MainMenu2.instance);
                break;
        }
    }

}
