/*
 * Builds a menu of the game-service actions that SignInManager reports as enabled, and handles
 * choosing them. openMenu first decides whether the menu is needed: with two or more options it
 * switches to the shared INSTANCE, and otherwise it opens achievements or leaderboards directly.
 * buildContent adds one list item per enabled option, each with an action code. onItemChosen
 * decodes that code and calls SignInManager or its leaderboards client. While the screen is shown
 * it is registered as a SignInManager listener, so a sign-in event 1 closes it.
 */
package app.cloud;

import com.google.android.gms.common.api.GoogleApi;
import app.games.service.GetIntentOp;
import app.signin.LaunchIntentOnSuccess;
import app.signin.LeaderboardEntry;
import app.signin.GamesConfig;
import app.signin.ReportErrorOnFailure;
import app.signin.SignInManager;
import com.google.android.gms.common.api.internal.TaskApiCall;
import mojo.Activity;
import mojo.Base;
import mojo.Game;
import mojo.Platform;
import com.google.android.gms.tasks.Task;
import widgets.Container;
import widgets.FocusContainer;

public final class GameServicesMenu extends MainMenuActivity {

    /**
     * Single shared screen; openMenu sets its parent each time before switching to it.
     */
    public static final GameServicesMenu INSTANCE = new GameServicesMenu();

    public static void openMenu(Activity activity) {
        SignInManager signInManager = SignInManager.getInstance();

        // With feature 1 enabled, openMenu does nothing at all, even though buildContent lists a
        // Favorite item for that same feature.
        if (signInManager.isFeatureEnabled(1)) {
            return;
        }

        GamesConfig config = SignInManager.gamesConfig;

        boolean hasGoals = false;
        if (signInManager.isFeatureEnabled(3) && (config.entries.length > 0)) {
            hasGoals = true;
        }

        boolean hasLinks = false;
        if (signInManager.isFeatureEnabled(2) && (config.leaderboards.length > 0)) {
            hasLinks = true;
        }

        boolean hasSignOut = signInManager.isFeatureEnabled(6);

        // Counts the available options. For example, goals plus sign-out gives 2, so the full menu
        // is shown. A count of 1 or 0 skips the menu: a lone goals or links option is opened
        // directly, and a lone sign-out option opens nothing.
        int count = hasGoals ? 1 : 0;

        if (hasLinks) {
            count = count + 1;
        }
        if (hasSignOut) {
            count = count + 1;
        }
        if (count > 1) {
            INSTANCE.parent = activity;
            Game.instance.switchScreen(INSTANCE);
            return;
        }
        if (hasGoals) {
            signInManager.showAchievements();
        } else if (hasLinks) {
            signInManager.showLeaderboards();
        }
    }

    @Override
    public final void buildContent(FocusContainer screen, Container container) {
        SignInManager signInManager = SignInManager.getInstance();
        signInManager.addListener(this);
        GamesConfig config = SignInManager.gamesConfig;

        if (signInManager.isFeatureEnabled(1)) {
            addListItem(container, this, 2, "Favorite");
        }

        if (signInManager.isFeatureEnabled(3) && (config.entries.length > 0)) {
            String label = Base.NLS("Achievements");
            addListItem(container, this, 5, label);
        }

        if (signInManager.isFeatureEnabled(2)) {
            LeaderboardEntry[] links = config.leaderboards;
            // A single leaderboard gets an item that opens it directly, with its type packed above
            // the low byte. Type 2 gives itemId 515 (2 << 8 plus 3), which onItemChosen splits
            // back into action 3 and type 2. Several leaderboards share action 4 instead, which
            // shows the full list.
            if (links.length == 1) {
                int type = links[0].type;
                int itemId = (type << 8) + 3;
                String label = Base.NLS("Leaderboards");
                addListItem(container, this, itemId, label);
            } else if (links.length > 1) {
                String label = Base.NLS("Leaderboards");
                addListItem(container, this, 4, label);
            }
        }

        if (signInManager.isFeatureEnabled(6)) {
            String label = Base.NLS("Sign Out");
            addListItem(container, this, 8, label);
        }

        layoutItems(container);
    }

    @Override
    public final void onItemChosen(int actionCode) {
        SignInManager signInManager = SignInManager.getInstance();
        // Only the low byte selects the action; the bits above it carry the leaderboard type that
        // case 3 reads.
        int action = actionCode & 0xff;
        switch (action) {
            case 1:
                dispatchBack();
                return;
            case 2:
                playClickSound();
                return;
            case 3:
                playClickSound();
                int type = actionCode >> 8;
                GamesConfig config = SignInManager.gamesConfig;
                int i = 0;
                String name = null;
                LeaderboardEntry link = null;
                // link is cleared after each miss, so if no entry has the requested type it is
                // null after the loop and the case returns without sending a request.
                while (i < config.leaderboards.length) {
                    link = config.leaderboards[i];
                    if (type == link.type) {
                        break;
                    }
                    ++i;
                    link = null;
                }
                if (link == null) {
                    return;
                }
                name = link.name;
                // Without an account, no request is sent.
                if (!signInManager.hasAccount()) {
                    return;
                }
                try {
                    GoogleApi client = signInManager.leaderboardsClient;

                    // Wraps a GetIntentOp for the leaderboard name in a TaskApiCall and submits it
                    // through the leaderboards client. LaunchIntentOnSuccess receives a successful
                    // result and ReportErrorOnFailure receives a failure.
                    TaskApiCall.Builder builder = new TaskApiCall.Builder<>();
                    GetIntentOp op = new GetIntentOp(name);
                    builder.operation = op;
                    builder.methodKey = 6631;

                    TaskApiCall request = builder.build();

                    Task task = client.submit(0, request);

                    LaunchIntentOnSuccess login = new LaunchIntentOnSuccess();
                    task.addOnSuccessListener(login);

                    ReportErrorOnFailure listener = new ReportErrorOnFailure();
                    task.addOnFailureListener(listener);
                    return;
                } catch (Exception e) {
                    // Errors from building or submitting the call are logged, and the menu stays
                    // open.
                    Platform.logError(e);
                    return;
                }
            case 4:
                playClickSound();
                signInManager.showLeaderboards();
                return;
            case 5:
                playClickSound();
                signInManager.showAchievements();
                return;
            case 8:
                // Sign-out runs only when there is an account: signOut is called, then
                // onConnectionFailed on the manager. The menu closes whether or not an account
                // existed or the calls threw.
                if (signInManager.hasAccount()) {
                    try {
                        signInManager.signInClient.signOut();
                        signInManager.onConnectionFailed();
                    } catch (Exception e) {
                        Platform.logError(e);
                    }
                }
                dispatchBack();
                return;
        }
    }

    @Override
    public final void handleEvent(int event, Object sender, Object data) {
        // Events from menuHolder suspend the activity. Events from SignInManager are consumed
        // here, and only event 1 closes the menu. Every other sender goes to the base class.
        if (sender == menuHolder) {
            suspendActivity();
            return;
        }
        SignInManager signInManager = SignInManager.getInstance();
        if (sender == signInManager) {
            if (event == 1) {
                dispatchBack();
            }
            return;
        }
        super.handleEvent(event, sender, data);
    }

    @Override
    public final void onHide() {
        SignInManager signInManager = SignInManager.getInstance();
        // Listener registration follows visibility: it is removed when the menu is hidden and
        // added again in onShow.
        signInManager.removeListener(this);
    }

    @Override
    public final void onShow() {
        super.onShow();
        SignInManager signInManager = SignInManager.getInstance();
        signInManager.addListener(this);
    }

    @Override
    public final void addExtraItems(FocusContainer screen) {
        addHelpButton(screen);
    }
}
