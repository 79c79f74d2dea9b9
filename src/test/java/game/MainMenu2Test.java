/*
 * Drives the running game through the title menu, the play menu and Hotseat setup, then checks the
 * battle the setup starts. choose() taps the current menu's item with a given event id and waits
 * for the next screen. Each step depends on the screen opened by the one before it, so the calls
 * must keep their order. Keys and taps change the setup's difficulty and opponent before PLAY. The
 * test then reads the new BattleScreen's fields.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import app.cloud.MainMenuActivity;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import widgets.Container;
import widgets.Widget;

/** START > Duel > Hotseat setup (job 7): difficulty slider, against-computer toggle, PLAY. */
@RunWith(RobolectricTestRunner.class)
public class MainMenu2Test {
    private GameDriver game;

    private void tapWidget(Widget w) {
        game.tapWidget(w);
    }

    /**
     * Taps every child whose event id matches, not only the first, then fails unless the expected
     * screen class appears within 3 seconds.
     */
    private void choose(MainMenuActivity menu, int eventId, Class<?> next) {
        for (int i = 0; i < menu.currentBox.childCount; i++) {
            if (menu.currentBox.children[i].eventId == eventId) tapWidget(menu.currentBox.children[i]);
        }
        assertTrue(game.waitForScreen(next, 3000));
    }

    @Test
    public void hotseatSetupStartsABattle() {
        game = new GameDriver();
        // Game startup is given up to 20 seconds; every later screen change is given a few
        // seconds.
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        GameLoader.instance2.flags &= ~4; // tutorial already played
        choose(MainMenuScreen2.instance, 1, MainMenu.class);
        // The same item is chosen again after BACK, so this checks that the play menu can still
        // open the next screen after a return.
        choose(MainMenu.instance, 4, MainMenuScreen.class);
        // BACK returns to the play menu, then Duel > Hotseat again
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenu.class, 3000));
        choose(MainMenu.instance, 4, MainMenuScreen.class);
        choose(MainMenuScreen.instance, 2, MainMenu2.class);

        MainMenu2 setup = MainMenu2.instance;
        assertEquals(5, setup.difficulty);
        // keys: the first press brings the focus onto DIFFICULTY, right raises it
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Difficulty starts at 5, and the two presses after the focus press add one each, giving
        // 7.
        assertEquals(7, setup.difficulty);
        // a tap on the toggle turns the computer opponent off
        Container row = (Container) ((Container) setup.currentScreen.children[0]).children[1];
        tapWidget(row.children[1]);
        assertFalse(setup.againstComputer);
        // PLAY (bottom-right)
        tapWidget(setup.currentScreen.children[2]);
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        BattleScreen battle = BattleScreen.instance;
        assertEquals(1, battle.matchType);
        // Integer arithmetic makes this 180 / 9 = 20.
        assertEquals(6 * 30 / 9, battle.playerOne.level);
        assertFalse(battle.playerTwo.muted);
        // The battle's parent is the title screen instance, not the setup screen the battle was
        // started from.
        assertSame(MainMenuScreen2.instance, battle.parent);
    }
}
