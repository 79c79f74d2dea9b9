package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import app.cloud.MainMenuActivity;
import host.GameDriver;
import mojo.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import widgets.Container;
import widgets.Label;
import widgets.Widget;

/**
 * Battles started from the real screens (tutorial, campaign, hotseat), played through the reel
 * button, its touch regions and ENTER against the computer, to a leader's death or a surrender.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleScreenTest {

    private static Widget find(Widget w, String text) {
        if (w instanceof Label && text.equals(((Label) w).text)) return w;
        if (w instanceof Container) {
            Container c = (Container) w;
            for (int i = 0; i < c.childCount; i++) {
                Widget f = find(c.children[i], text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the menu item showing text (widget bounds are in game pixels, taps in view pixels). */
    private static void tapText(GameDriver game, String text) {
        Widget w = find(((MainMenuActivity) GameDriver.screen()).currentScreen, text);
        while (!w.clickable && w.layoutInfo != null) w = w.layoutInfo;
        tapGame(game, w.left + w.width / 2, w.top + w.height / 2);
    }

    private static void tapGame(GameDriver game, int x, int y) {
        game.tap(x * 65536f / Game.density, y * 65536f / Game.offsetX);
    }

    /** Taps a touch region of the reel panel (10 button, 11..13 reels). */
    private static void tapRegion(GameDriver game, int key) {
        short[] t = (short[]) BattleScreen.instance.reels.canvas.table;
        int row = BattleScreen.instance.reels.canvas.indexOfKey(key) * 6;
        tapGame(game, t[row + 1] + t[row + 3] / 2, t[row + 2] + t[row + 4] / 2);
    }

    /**
     * Plays the human side (spin, then stop) until a leader dies; returns the losing side. The
     * computer's turns pass by themselves.
     */
    private static int playToTheEnd(GameDriver game, boolean byKeys) {
        BattleScreen b = BattleScreen.instance;
        long end = System.currentTimeMillis() + 150000;
        boolean computerMoved = false;
        while (b.phase != 13 && b.phase != 0 && System.currentTimeMillis() < end) {
            computerMoved |= b.players[b.turn].muted && b.phase >= 2;
            if (b.isHumanTurn() && (b.phase == 1 || b.phase == 2 && b.reels.isReady())) {
                if (byKeys) {
                    game.key(KeyEvent.KEYCODE_ENTER);
                } else {
                    tapRegion(game, b.phase == 1 ? 10 : 11 + b.turnCount % 3);
                }
            } else {
                game.run(50);
            }
        }
        assertEquals(13, b.phase);
        assertTrue(computerMoved);
        int loser = b.actionMenu.side;
        assertNull(b.sides[loser].left.sprite);
        assertNotNull(b.sides[loser ^ 1].left.sprite);
        return loser;
    }

    @Test
    public void tutorialThenCampaignBattleEndAndReportTheirResults() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        tapText(game, "START");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        BattleScreen b = BattleScreen.instance;
        assertEquals(3, b.matchType);
        assertTrue(b.playerTwo.muted);
        playToTheEnd(game, true);
        assertTrue(game.waitForScreen(MainMenu.class, 10000));

        tapText(game, "Campaign");
        assertTrue(game.waitForScreen(GameScreen2.class, 10000));
        GameScreen2 map = GameScreen2.instance;
        int coins = map.scoreValue;
        game.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        assertEquals(2, b.matchType);
        int loser = playToTheEnd(game, false);
        assertTrue(game.waitForScreen(GameScreen2.class, 10000));
        // The map applied the result: a won node pays, a lost one costs or is cancelled.
        assertEquals(loser == 1, map.scoreValue > coins);
        assertEquals(0, b.phase);
    }

    @Test
    public void surrenderThroughThePauseMenuThenAHotseatBattle() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        tapText(game, "START");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        BattleScreen b = BattleScreen.instance;
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(PauseMenu.class, 5000));
        tapText(game, "QUIT");
        assertTrue(game.waitForScreen(MainScreen.class, 5000));
        tapText(game, "YES");
        assertTrue(game.waitForScreen(MainMenu.class, 10000));
        assertEquals(0, b.phase);
        assertNull(b.sides[0].left.sprite);

        tapText(game, "Duel");
        assertTrue(game.waitForScreen(MainMenuScreen.class, 5000));
        tapText(game, "Hotseat");
        assertTrue(game.waitForScreen(MainMenu2.class, 5000));
        tapText(game, "PLAY");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        assertEquals(1, b.matchType);
        playToTheEnd(game, false);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 10000));
    }
}
