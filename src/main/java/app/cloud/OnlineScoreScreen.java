package app.cloud;

import game.GameApp;
import mojo.Activity;
import mojo.Application;
import mojo.Base;
import mojo.Platform;
import widgets.RootPanel;

/**
 * Single shared instance. It registers as a ScoreClient listener on each show and unregisters on
 * hide.
 */
public final class OnlineScoreScreen extends ScoreBoardScreen {
    public static final OnlineScoreScreen instance = new OnlineScoreScreen();
    public String profileUserName;

    @Override
    public final void onButton(int button) {
        // Button 1 closes the screen. Button 2 saves the current user name and opens the profile,
        // which returns here.
        if (button != 1) {
            if (button == 2) {
                Screen.playClickSound();
                profileUserName = ScoreClient.instance.userName;
                Activity profile = Activities.profile;
                Application app = Application.instance;
                profile.returnTo = app.current;
                app.startActivity(profile);
            }
        } else {
            finish();
        }
    }

    /**
     * Connect, then send a pending local score, then fetch. Each step returns after starting its
     * request, and events 2 and 4 call refresh again to move on.
     */
    public final void refresh() {
        ScoreClient client = ScoreClient.instance;
        if (!client.isOpen()) {
            showMessage(Base.NLS("Connecting..."), true);
            client.open();
            return;
        }
        if ((GameApp.flags & Config.SUBMIT_SCORES) != 0) {
            // Local scores are stored XOR-encoded
            if ((ScoreClient.localScores[this.board] ^ 0x98badcfe) > 0) {
                showMessage(Base.NLS("Sending Score..."), true);
                client.submitScore(this.board);
                return;
            }
        }
        showMessage(Base.NLS("Retrieving Data..."), true);
        client.requestScores(this.board, offset, count);
    }

    @Override
    public final void handleEvent(int event, Object source, Object arg) {
        ScoreTable table = this.table;
        boolean handled = true;
        if (source == table) {
            if (event == 1) {
                // arg is the board id taken from the upper bits of the tab's widget id.
                selectBoard((Integer) arg);
            }
        } else if (source == backButton) {
            onBack();
        } else {
            handled = false;
        }
        if (handled) {
            return;
        }
        if (source == ScoreClient.instance) {
            // Events 1, 3 and 5 are failures, 2 and 4 continue the refresh chain, and 6 delivers
            // the entries.
            switch (event) {
                case 1:
                case 3:
                case 5:
                    showMessage(Base.NLS("Connection Failed"), false);
                    break;
                case 2:
                case 4:
                    refresh();
                    break;
                case 6:
                    hideMessage();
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
        if (!Platform.isNetworkAvailable()) {
            showMessage(Base.NLS("Connection Failed"), false);
            return;
        }
        ScoreClient.instance.addListener(this);
        // Returning from the profile does not fetch again; only the player's row is renamed if the
        // user name changed.
        String previousName = this.profileUserName;
        if (previousName != null) {
            String userName = ScoreClient.instance.userName;
            if (!Platform.areEqual(userName, previousName)) {
                ScoreEntry[] entries = data.entries;
                for (int n = 0; n < entries.length; n++) {
                    ScoreEntry entry = entries[n];
                    if (entry.isPlayer) {
                        entry.name = userName;
                        showScores(entries);
                    }
                }
            }
            // Cleared so that the next show fetches again.
            this.profileUserName = null;
        } else {
            refresh();
        }
    }

    @Override
    public final void buildToolbar(RootPanel root) {
        addDefaultButtons(root);
        addButton(root, 2, Base.NLS("Profile"), null);
    }

    @Override
    public final void selectBoard(int board) {
        if (this.board == board) {
            return;
        }
        this.board = board;
        Screen.playClickSound();
        refresh();
        Platform.repaint();
    }

    @Override
    public final void onHide() {
        ScoreClient.instance.removeListener(this);
        super.onHide();
    }
}
