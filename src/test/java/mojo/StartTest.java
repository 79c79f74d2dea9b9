/*
 * Launches the game and waits up to 20 s for the title menu, then checks that the activity is
 * finishing.
 */
package mojo;

import static org.junit.Assert.assertTrue;

import game.MainMenuScreen2;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchLoadsTheGameAndShowsTheTitleMenu() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        // Not signed with the store's certificate nor installed by a store: the check stays in force.
        assertTrue(game.activity.isFinishing());
    }
}
