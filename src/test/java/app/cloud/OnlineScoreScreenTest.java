/*
 * Checks both score screens against a local cloud server and then against a stopped one. The first
 * pass opens the online board from the title and expects the seeded score in the first row's third
 * cell, drawn in the highlight color. The second pass attaches the multiplayer rankings screen on
 * the render thread and expects its heading and its own seeded score. A third tap comes after the
 * server is stopped, and the board must then fall back to its menu holder titled Connection
 * Failed. BACK returns to the title after each step.
 */
package app.cloud;

import static app.cloud.CloudClientTest.child;
import static app.cloud.CloudClientTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import game.GameLoader;
import game.MainMenuScreen2;
import game.RankingScreen;
import host.GameDriver;
import mojo.Base;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.CloudServer;
import widgets.Label;

@RunWith(RobolectricTestRunner.class)
public class OnlineScoreScreenTest {
    @Test
    public void scoresShowTheCloudBoardThenTheFailure() throws Exception {
        GameDriver game = new GameDriver();
        CloudServer server = CloudClientTest.startCloud(game, true);
        MainMenuScreen2 menu = CloudClientTest.title(game);
        // The seed is written XORed with a constant, yet the label must read plain 1234, so the
        // board is expected to undo the mask before showing the value.
        CloudClient.scoreSeeds[0] = 1234 ^ 0x98badcfe;
        tap(game, child(menu.currentScreen, 0, 1));
        OnlineScoreScreen scores = OnlineScoreScreen.instance;
        // The table and its list exist only after the scores arrive, so the test waits for them
        // before checking which screen is current.
        assertTrue(game.waitFor(() -> scores.table != null && scores.table.list != null, 15000));
        assertTrue(game.waitForScreen(OnlineScoreScreen.class, 5000));
        Label score = (Label) child(scores.table.list, 0, 2);
        assertEquals("1234", score.text);
        // The first row is expected to be drawn in the highlight color from the screen's data.
        assertEquals(scores.data.highlightColor, score.textColor);
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 5000));

        ScoreQueryScreen rankings = RankingScreen.INSTANCE.rankingList;
        // The second slot seeds the multiplayer board with 77 under the same mask, so this board's
        // row can be told apart from the first board's 1234.
        CloudClient.scoreSeeds[1] = 77 ^ 0x98badcfe;
        // Attaching the screen is posted with Platform.addPending so that it runs on the render
        // thread, where screens are switched.
        Platform.addPending(new Base() {
            @Override
            public void run() {
                GameLoader.instance2.attachScreen(rankings);
            }
        });
        assertTrue(game.waitFor(() -> rankings.table != null && rankings.table.list != null, 15000));
        assertTrue(game.waitForScreen(ScoreQueryScreen.class, 5000));
        // The panel's first label carries the heading, and its text identifies which ranking board
        // was attached.
        assertEquals("MULTIPLAYER RANKINGS", ((Label) child(rankings.panel, 0, 0)).text);
        assertEquals("77", ((Label) child(rankings.table.list, 0, 2)).text);
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 5000));

        server.stop();
        // With the server stopped, the same tap must end on the menu holder with the failure title
        // instead of a table, and this wait is given up to 15 seconds.
        tap(game, child(menu.currentScreen, 0, 1));
        assertTrue(game.waitFor(() -> scores.currentScreen == scores.menuHolder
                && "Connection Failed".equals(scores.menuHolder.title), 15000));
        assertTrue(game.waitForScreen(OnlineScoreScreen.class, 5000));
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 5000));
    }
}
