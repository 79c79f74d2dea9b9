/*
 * Plays through the pause menu of the battle that START opens, then a hotseat battle to its end.
 * Buttons are found by their text through GameScreen2Test.tapText. Each step waits for the screen
 * class the previous step should show. The BattleScreen object captured as b is checked again
 * after the quit and for the hotseat match, so the test relies on the same instance being reused.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The battle's pause menu and quit prompt (tutorial), then a hotseat battle to its end. */
@RunWith(RobolectricTestRunner.class)
public class PauseMenuTest {

    @Test
    public void pauseMenuContinuesOrQuitsThenAHotseatBattle() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        GameScreen2Test.tapText(game, "START");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        BattleScreen b = BattleScreen.instance;
        // Both MENU and BACK open the pause menu from the battle; each key is tried once.
        game.key(KeyEvent.KEYCODE_MENU);
        assertTrue(game.waitForScreen(PauseMenu.class, 5000));
        GameScreen2Test.tapText(game, "CONTINUE");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(PauseMenu.class, 5000));
        GameScreen2Test.tapText(game, "QUIT");
        assertTrue(game.waitForScreen(MainScreen.class, 5000));
        GameScreen2Test.tapText(game, "NO");
        // NO should return to the battle. The test runs frames for 500 ms and then checks the
        // current screen directly, without waiting for a screen change.
        game.run(500);
        assertTrue(GameDriver.screen() instanceof BattleScreen);
        // After NO the battle is still running, with phase non-zero. After YES the phase is 0.
        assertTrue(b.phase != 0);
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(PauseMenu.class, 5000));
        GameScreen2Test.tapText(game, "QUIT");
        assertTrue(game.waitForScreen(MainScreen.class, 5000));
        GameScreen2Test.tapText(game, "YES");
        assertTrue(game.waitForScreen(MainMenu.class, 10000));
        assertEquals(0, b.phase);

        GameScreen2Test.tapText(game, "Duel");
        assertTrue(game.waitForScreen(MainMenuScreen.class, 5000));
        GameScreen2Test.tapText(game, "Hotseat");
        assertTrue(game.waitForScreen(MainMenu2.class, 5000));
        GameScreen2Test.tapText(game, "PLAY");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        // b is the object captured from the first battle, so matchType 1 is read from the reused
        // instance.
        assertEquals(1, b.matchType);
        BattleScreenTest.playToTheEnd(game, false);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 10000));
    }
}
