/*
 * Feeds battle results straight into the campaign map on the render thread. After each result it
 * checks coins, points, streak, defeats, level, elapsed time and visited marks. The helper result
 * selects a cell, reports the winner and presses action 7 once per result page. It then waits
 * until the map is in mode 5 or has no XP left to pay. Each step builds on the one before: a plain
 * win, a level-up win, a loss on a level-1 node, a cancelled loss and a paid win on free node 4. A
 * last win shows the finals, and restart puts the map back to its start.
 */
package game;

import static game.GameScreen2Test.onRenderThread;
import static game.GameScreen2Test.openMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import host.GameDriver;
import mojo.PooledObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules GameScreen2.onBattleResult applies (win, loss, free node, level-up, finals), on the real map. */
@RunWith(RobolectricTestRunner.class)
public class GameScreen2RulesTest {
    GameDriver game;
    GameScreen2 map;

    /** A battle on cell ends (the player is side 0); the result pages are read and the XP paid. */
    private void result(int cell, int winner, int pages) {
        // The selection and the result are applied in one render-thread task, so no frame runs
        // between them.
        onRenderThread(game, () -> {
            map.selectedCell = cell;
            map.onBattleResult(winner, 0, false);
        });
        for (int i = 0; i < pages; i++) onRenderThread(game, () -> map.handleAction(7));
        // The wait ends either on mode 5, with a page still open, or once pendingXp has dropped to
        // 0.
        assertTrue(game.waitFor(() -> map.mode == 5 || map.pendingXp == 0, 5000));
    }

    @Test
    public void winsLossesFreeNodesLevelUpAndFinals() {
        game = new GameDriver();
        map = openMap(game);
        int coins = map.scoreValue;

        result(1, 0, 0); // a win on a normal node
        assertEquals(5, map.mode);
        assertEquals(coins + GameTables.experienceTable[0], map.scoreValue);
        assertEquals(100, map.totalPoints);
        assertEquals(1, map.streak);
        assertEquals(2, map.visited[1]);
        onRenderThread(game, () -> map.handleAction(7));
        assertEquals(0, map.mode);
        // The elapsed time is waited for, because it reaches 595 over several frames after the
        // page closes.
        assertTrue(game.waitFor(() -> map.playerState.elapsed == 595, 5000));

        result(2, 0, 4); // a second win levels up: two pages, a token, close
        assertEquals(1, map.playerState.level);
        assertEquals(1, map.playerState.pendingDrain);
        assertTrue(map.rewardPopup.playing); // message 209 for level 1
        assertEquals(300, map.totalPoints);

        coins = map.scoreValue;
        result(3, 1, 1); // a loss on Bridge, open at level 1
        // A loss on Bridge costs 20 coins and resets the streak.
        assertEquals(coins - 20, map.scoreValue);
        assertEquals(0, map.streak);
        assertEquals(1, map.defeats);
        // Two wins at 595 each plus 320 for the loss give 1510.
        assertEquals(595 * 2 + 320, map.playerState.elapsed);
        assertSame(PooledObject.freePool[203], map.pendingMessage);

        coins = map.scoreValue;
        result(4, 1, 0); // a loss on the free node counts as cancelled
        assertEquals(0, map.mode);
        assertEquals(coins, map.scoreValue);
        result(4, 0, 1); // a win there pays coins, no XP or points
        // The win on the free node adds only ammoCounts[0], and neither elapsed time nor the
        // visited mark for node 4 changes.
        assertEquals(coins + GameTables.ammoCounts[0], map.scoreValue);
        assertEquals(595 * 2 + 320, map.playerState.elapsed);
        assertEquals(0, map.visited[4]);

        result(3, 0, 1); // the last normal node: the finals show and the next one is selected
        assertSame(PooledObject.freePool[206], map.pendingMessage);
        // After the last normal node, the selection moves to cell 5, and both final cells must
        // have a selection value other than -1.
        assertEquals(5, map.selectedCell);
        assertTrue(map.cells[5].selected != -1 && map.cells[6].selected != -1);
        onRenderThread(game, () -> map.restart());
        // restart brings back the starting 50 coins, level 0 and a single visited cell.
        assertEquals(50, map.scoreValue);
        assertEquals(0, map.playerState.level);
        assertEquals(1, map.visitedCount);
        // The finals are hidden again, with no sprite left from before.
        assertTrue(map.cells[5].selected == -1 && map.cells[6].selected == -1);
    }
}
