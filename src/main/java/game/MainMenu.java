/*
 * Builds and routes the main menu list. buildContent stores the content container and fills it;
 * onShow fills it on the first show if buildContent has not already, and also selects the first
 * item. Each item carries an event id that handleEvent switches on after calling
 * VoiceManager.playNext, and ids without a case are ignored.
 */
package game;

import app.cloud.MainMenuActivity;
import mojo.Activity;
import mojo.Base;
import mojo.PooledObject;
import widgets.Container;
import widgets.FocusContainer;
import widgets.Widget;

public final class MainMenu extends MainMenuActivity {

    /**
     * The constructor replaces this on every construction, so it refers to the menu created most
     * recently.
     */
    public static MainMenu instance = new MainMenu();
    public Container panel;
    public boolean loaded;

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        VoiceManager.playNext();
        int eventId = ((Widget) source).eventId;
        switch (eventId) {
            case 1:
                dispatchBack();
                return;
            case 2:
                startTutorial();
                return;
            case 3:
                // Pool slot 93 must hold a GameScreen2, or the cast throws. parent is set
                // before the switch.
                Activity campaignScreen = (GameScreen2) PooledObject.freePool[93];
                campaignScreen.parent = this;
                GameLoader.instance2.switchScreen(campaignScreen);
                return;
            case 4:
                GameLoader.instance2.attachScreen(MainMenuScreen.instance);
                return;
            case 5:
                GameLoader.instance2.attachScreen(RankingScreen.INSTANCE);
                return;
            default:
                return;
        }
    }

    /**
     * Clears the panel and adds items with event ids 3, 5, 2 and, when loaded, 4; buildContent and
     * onShow both set loaded first, so on those paths the Duel item is always added.
     */
    public final void buildMenu(boolean softKey) {
        panel.removeAll();
        addListItem(panel, this, 3, Base.NLS("Campaign"));
        addListItem(panel, this, 5, Base.NLS("Multiplayer"));
        addListItem(panel, this, 2, Base.NLS("Tutorial"));
        if (loaded) {
            addListItem(panel, this, 4, Base.NLS("Duel"));
        }
        layoutItems(panel);

        if (softKey) {
            selectIndex(0);
        }
    }

    /**
     * Sets up an offline battle against a muted second player, with player one at level 5, then
     * makes this menu the battle screen's parent before switching to it.
     */
    public final void startTutorial() {
        BattleScreen battle = BattleScreen.instance;
        battle.liveConnection = null;
        battle.online = false;
        battle.initPlayers(0);
        battle.playerOne.level = 5;
        battle.playerTwo.muted = true;
        battle.startBattle(3, 0);
        Activity battleActivity = BattleScreen.instance;
        battleActivity.parent = this;
        GameLoader.instance2.switchScreen(battleActivity);
    }

    public MainMenu() {
        instance = this;
    }

    @Override
    public final void addExtraItems(FocusContainer root) {
        addHelpButton(root);
    }

    @Override
    public final void buildContent(FocusContainer root, Container content) {
        panel = content;
        loaded = true;
        buildMenu(false);
    }

    @Override
    public final void onShow() {
        super.onShow();
        if (!loaded) {
            loaded = true;
            buildMenu(true);
        }
    }
}
