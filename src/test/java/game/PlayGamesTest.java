/*
 * Checks sign-in with Google Play Games through a prompt, and score reporting after a campaign
 * win. signedOut() clears the static sign-in state before the test. find() locates widgets by
 * event id. confirm() taps the prompt's confirm button and checks that the sign-in intent was
 * launched. The activity result is then fed in by hand, first cancelled and then successful with
 * an account. After a successful sign-in, the games menu's buttons launch intents. A battle result
 * on the map then sends points to the leaderboard and steps to the achievement.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import app.cloud.GameServicesMenu;
import app.signin.SignInManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.internal.zzas;
import host.GameDriver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import widgets.Container;
import widgets.Widget;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /** Sign-in state is static; a game started in this JVM before may have signed in. */
    @Before
    public void signedOut() {
        SignInManager.instance = null;
        new GoogleSignInClient(null, null).signOut();
    }

    /**
     * A depth-first search in child order that returns the first match. A FocusContainer with the
     * id is never returned, but it is still searched when it is also a Container. Returns null
     * when nothing matches.
     */
    static Widget find(Widget w, int eventId) {
        if (w.eventId == eventId && !(w instanceof widgets.FocusContainer)) return w;
        if (w instanceof Container) {
            Container c = (Container) w;
            for (int i = 0; i < c.childCount; i++) {
                Widget f = find(c.children[i], eventId);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void tap(GameDriver game, Widget w) {
        game.tapWidget(w);
    }

    /** The prompt's confirm button: the sign-in intent is launched. */
    static void confirm(GameDriver game, CancelDialog prompt) {
        tap(game, find(prompt.currentScreen, 1));
        // Runs frames for 500 ms so the intent is launched before Robolectric's queue is read.
        // getNextStartedActivityForResult removes the intent, so each confirm checks a new launch.
        game.run(500);
        Intent intent = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", intent.getAction());
    }

    @Test
    public void signInFailsThenSucceedsAndACampaignWinReachesTheGamesClient() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 30000));
        // The extra second of frames after the title appears lets startup work finish before the
        // sign-in manager is read.
        game.run(1000);
        SignInManager manager = SignInManager.getInstance();
        // Defines the achievement with a 100-step total. The test expects a campaign win to reach
        // 50 of those steps.
        AchievementBuffer.defineAchievement("achievement_campaign", 1, 100);

        tap(game, MainMenuScreen2.instance.loadingPanel);
        assertTrue(game.waitForScreen(CancelDialog.class, 5000));
        CancelDialog prompt = (CancelDialog) GameDriver.screen();
        confirm(game, prompt);
        // The result is passed straight to the activity, because no real sign-in screen runs under
        // Robolectric.
        game.activity.onActivityResult(29442, Activity.RESULT_CANCELED, null);
        game.run(500);
        // Not signed in: the prompt stays for another try.
        assertFalse(manager.connected);
        // The same prompt object stays on screen, so confirm can be called on it again.
        assertEquals(prompt, GameDriver.screen());

        confirm(game, prompt);
        // The account travels in the intent extra "googleSignInAccount", which the sign-in code
        // reads from the result.
        game.activity.onActivityResult(29442, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount()));
        assertTrue(game.waitFor(() -> manager.connected, 10000));
        assertTrue(game.waitForScreen(GameServicesMenu.class, 10000));
        GameServicesMenu menu = (GameServicesMenu) GameDriver.screen();
        tap(game, find(menu.currentScreen, 5));
        assertEquals("stubs.games.SHOW_ACHIEVEMENTS", shadowOf(game.activity).getNextStartedActivityForResult().intent.getAction());
        tap(game, find(menu.currentScreen, 3));
        assertEquals("stubs.games.SHOW_LEADERBOARD", shadowOf(game.activity).getNextStartedActivityForResult().intent.getAction());
        game.key(KeyEvent.KEYCODE_BACK);

        // A campaign win submits the points; the map, active again, reports the group's achievement.
        GameScreen2 map = GameScreen2Test.openMap(game);
        // The map's fields are changed on the render thread so the frame loop does not run in the
        // middle of the change. Ending the suspension afterwards makes the map active again.
        GameScreen2Test.onRenderThread(game, () -> {
            map.selectedCell = 1;
            map.onBattleResult(0, 0, false);
            map.setSuspended(false);
        });
        game.run(500);
        assertEquals(100, zzas.SERVICE.allLeaderboardsIntent().getLongExtra("leaderboard_points", 0));
        assertEquals(50, AchievementBuffer.load().get(0).getCurrentSteps());
    }
}
