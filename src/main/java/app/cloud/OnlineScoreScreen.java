/*
 * Shows the online leaderboard for the current board. On show it registers with CloudClient, and
 * refresh then opens the connection, may submit the stored score, and fetches a page of rows.
 * CloudClient events drive the next step: events 2 and 4 re-enter refresh, and event 6 draws the
 * rows. Tab clicks arrive from the ScoreTable as event 1 with a board id. The Profile button saves
 * the user name, so returning from the account screen renames the player's rows instead of
 * fetching again.
 */
package app.cloud;

import game.GameLoader;
import mojo.Activity;
import mojo.Base;
import mojo.Game;
import mojo.Platform;
import widgets.FocusContainer;

/**
 * Single shared instance. It registers as a CloudClient listener on each show and unregisters on
 * hide.
 */
public final class OnlineScoreScreen extends ScoreBoardScreen {
    public static final OnlineScoreScreen instance = new OnlineScoreScreen();
    /**
     * Set only while the account screen is open; a non-null value on the next onShow marks a
     * return from it.
     */
    public String profileUserName;

    @Override
    public final void onItemChosen(int button) {
        // Button 1 goes back, and button 2 is the Profile button added in addExtraItems; other ids
        // do nothing.
        if (button != 1) {
            if (button == 2) {
                playClickSound();
                profileUserName = CloudClient.instance.userName;
                Activity profile = AccountScreen.instance;
                Game game = Game.instance;
                profile.parent = game.screen;
                game.switchScreen(profile);
            }
        } else {
            dispatchBack();
        }
    }

    /**
     * Each call performs only the next pending step: open, submit or fetch. Open and submit return
     * early and wait for a CloudClient event 2 or 4 to call refresh again.
     */
    public final void refresh() {
        CloudClient client = CloudClient.instance;
        if (!client.isOpen()) {
            showTitledScreen(Base.NLS("Connecting..."), true);
            client.open();
            return;
        }
        if ((GameLoader.flags & AppBase.gapLarge) != 0) {
            // Local scores are stored XOR-encoded
            if ((CloudClient.scoreSeeds[this.board] ^ 0x98badcfe) > 0) {
                showTitledScreen(Base.NLS("Sending Score..."), true);
                client.submitScore(this.board);
                return;
            }
        }
        showTitledScreen(Base.NLS("Retrieving Data..."), true);
        client.fetchLeaderboard(this.board, offset, count);
    }

    @Override
    public final void handleEvent(int event, Object source, Object arg) {
        ScoreTable table = this.table;
        boolean handled = true;
        // Any table event is consumed here, and only event 1 changes the board.
        if (source == table) {
            if (event == 1) {
                selectBoard((Integer) arg);
            }
        } else {
            handled = false;
        }
        if (handled) {
            return;
        }
        if (source == CloudClient.instance) {
            switch (event) {
                case 1:
                case 3:
                case 5:
                    showTitledScreen(Base.NLS("Connection Failed"), false);
                    break;
                case 2:
                case 4:
                    refresh();
                    break;
                case 6:
                    popScreen();
                    showScores((ScoreEntry[]) arg);
                    break;
                default:
                    break;
            }
            return;
        }
        super.handleEvent(event, source, arg);
    }

    @Override
    public final void onShow() {
        super.onShow();
        // Returning early skips addListener, so no CloudClient event updates this screen during
        // this show.
        if (!Platform.isNetworkConnected()) {
            showTitledScreen(Base.NLS("Connection Failed"), false);
            return;
        }
        CloudClient.instance.addListener(this);
        String previousName = this.profileUserName;
        if (previousName != null) {
            String userName = CloudClient.instance.userName;
            if (!Platform.equalsSafe(userName, previousName)) {
                ScoreEntry[] entries = data.entries;
                for (int n = 0; n < entries.length; n++) {
                    ScoreEntry entry = entries[n];
                    if (entry.isPlayer) {
                        entry.name = userName;
                        showScores(entries);
                    }
                }
            }
            this.profileUserName = null;
        } else {
            refresh();
        }
    }

    @Override
    public final void addExtraItems(FocusContainer root) {
        addHelpButton(root);
        addCommandButton(root, 2, Base.NLS("Profile"), null);
    }

    /**
     * Unlike the base version, an actual change of board also triggers refresh.
     */
    @Override
    public final void selectBoard(int board) {
        if (this.board == board) {
            return;
        }
        this.board = board;
        playClickSound();
        refresh();
    }

    @Override
    public final void onHide() {
        CloudClient.instance.removeListener(this);
        super.onHide();
    }
}
