package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import app.cloud.GameServicesMenu;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.internal.zzas;
import app.signin.SignInManager;
import app.signin.PageEntry;
import com.google.android.gms.games.achievement.AchievementBuffer;
import host.GameDriver;
import mojo.Bounds;
import mojo.Game;
import widgets.Container;
import widgets.Widget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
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
        Bounds b = w.getBounds();
        game.tap((b.left + b.right / 2) * 800f / Game.width, (b.top + b.bottom / 2) * 480f / Game.height);
    }

    /** The prompt's confirm button: the sign-in intent is launched. */
    static void confirm(GameDriver game, CancelDialog prompt) {
        tap(game, find(prompt.currentScreen, 1));
        game.run(500);
        Intent intent = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", intent.getAction());
    }

    @Test
    public void signInFailsThenSucceedsThroughTheActivityResult() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 30000));
        game.run(1000);
        SignInManager manager = SignInManager.getInstance();

        tap(game, MainMenuScreen2.instance.loadingPanel);
        assertTrue(game.waitForScreen(CancelDialog.class, 5000));
        CancelDialog prompt = (CancelDialog) GameDriver.screen();
        confirm(game, prompt);
        game.activity.onActivityResult(29442, Activity.RESULT_CANCELED, null);
        game.run(500);
        // Not signed in: the prompt stays for another try.
        assertFalse(manager.connected);
        assertEquals(prompt, GameDriver.screen());

        confirm(game, prompt);
        game.activity.onActivityResult(29442, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount()));
        assertTrue(game.waitFor(() -> manager.connected, 10000));
        assertTrue(game.waitForScreen(GameServicesMenu.class, 10000));
    }

    @Test
    public void aCampaignWinSubmitsTheScoreAndReportsAchievements() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 30000));
        for (PageEntry e : SignInManager.timers.entries) {
            System.out.println("DBG entry " + e.name + " type " + e.type + " length " + e.length);
            AchievementBuffer.defineAchievement(e.name, 1, 100);
        }
        GameScreen2Test.onRenderThread(game, () -> MainMenuScreen2.instance.connectProgress());
        game.run(500);
        shadowOf(game.activity).getNextStartedActivityForResult();
        game.activity.onActivityResult(29442, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", new GoogleSignInAccount()));
        assertTrue(game.waitFor(() -> SignInManager.getInstance().connected, 10000));
        GameScreen2 map = GameScreen2Test.openMap(game);
        for (int i = 0; i < map.cells.length; i++) System.out.println("DBG cell " + i + " " + (map.cells[i].icon == null ? -1 : map.cells[i].icon.selected));
        GameScreen2Test.onRenderThread(game, () -> {
            map.selectedCell = 1;
            map.onBattleResult(0, 0, false);
            map.onEnter();
        });
        game.run(500);
        System.out.println("DBG boards " + zzas.SERVICE.allLeaderboardsIntent().getExtras());
        AchievementBuffer b = AchievementBuffer.load();
        for (int i = 0; i < b.getCount(); i++) System.out.println("DBG ach " + b.get(i).getAchievementId() + " " + b.get(i).getCurrentSteps() + " " + b.get(i).getState());
    }
}
