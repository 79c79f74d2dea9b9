/*
 * Collects the UI helpers that the game tests share, together with one test of the campaign map.
 * The helpers find labels by their text and tap widgets, map controls and cells by turning game
 * coordinates into touch coordinates. They can also play a two-finger pinch and run code on the
 * render thread and wait for it. The test reaches the map through the tutorial and Campaign, and
 * it selects a locked node and an open one. It pans, and it zooms with the button, a pinch and a
 * double tap. It visits the upgrade screen and starts a battle. It then surrenders and checks the
 * coins and counters the surrender leaves behind.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import app.cloud.MainMenuActivity;
import host.GameDriver;
import mojo.Base;
import mojo.Game;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import widgets.Container;
import widgets.Label;
import widgets.Widget;

/** The campaign map reached by START > Campaign: selection, pan, zoom, a battle and its result. */
@RunWith(RobolectricTestRunner.class)
public class GameScreen2Test {

    /**
     * Searches depth-first, in child order, and returns the first Label whose text matches, or
     * null when none does.
     */
    static Widget find(Widget w, String text) {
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

    static void tapWidget(GameDriver game, Widget w) {
        while (!w.clickable && w.parent != null) w = w.parent;
        tapGame(game, w.left + w.width / 2, w.top + w.height / 2);
    }

    static void tapText(GameDriver game, String text) {
        tapWidget(game, find(((MainMenuActivity) GameDriver.screen()).currentScreen, text));
    }

    static void tapGame(GameDriver game, int x, int y) {
        // Multiplies game coordinates by 65536 and divides them by the touch scale; with a scale
        // of 131072, x = 100 becomes a touch x of 50.
        game.tap(x * 65536f / Game.touchScaleX, y * 65536f / Game.touchScaleY);
    }

    /** Taps a map control by its key (1 exit .. 10). */
    static void tapKey(GameDriver game, GameScreen2 map, int key) {
        short[] t = (short[]) map.uiGroup.table;
        // The key's row index times six gives the row's start, and entries 1 to 4 of the row are
        // x, y, width and height.
        int row = map.uiGroup.indexOfKey(key) * 6;
        tapGame(game, t[row + 1] + t[row + 3] / 2, t[row + 2] + t[row + 4] / 2);
    }

    static void tapCell(GameDriver game, GameScreen2 map, int cell) {
        // The cell's offset from the camera is multiplied by zoom in long arithmetic and shifted
        // right 32 bits; an offset of 100 << 16 at zoom 65536 lands on 100.
        tapGame(game, (int) ((long) (map.cellX[cell] - map.cameraX) * map.zoom >> 32),
                (int) ((long) (map.cellY[cell] - map.cameraY) * map.zoom >> 32));
    }

    /** Two fingers 100 px apart around (x, y) spread to 200 px. */
    static void pinch(GameDriver game, float x, float y) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[0].id = 0;
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Half the spread stays 50 for both downs, grows by 25 a move to 100 and stays there
            // for the ups, so the fingers go from 100 to 200 px apart.
            float half = 50 + 25 * Math.min(Math.max(i - 1, 0), 2);
            c[0].x = x - half;
            c[1].x = x + half;
            c[0].y = c[1].y = y;
            long t = SystemClock.uptimeMillis();
            // The pointer count is 1 for the first down and the last up, and 2 for every event in
            // between.
            MotionEvent e = MotionEvent.obtain(t, t, actions[i], i == 0 || i == 6 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
            game.view.dispatchTouchEvent(e);
            e.recycle();
            // 60 ms run after each event, so the game handles it before the next one arrives.
            game.run(60);
        }
    }

    /** Runs code on the render thread and waits for it. */
    static void onRenderThread(GameDriver game, Runnable code) {
        // The task sets a one-element array so that the polling lambda can see it finish, and a
        // failed wait fails the test after 5 seconds.
        boolean[] done = {false};
        Platform.addPending(new Base() {
            @Override
            public void run() {
                code.run();
                done[0] = true;
            }
        });
        assertTrue(game.waitFor(() -> done[0], 5000));
    }

    /** The first START plays the tutorial: quit it, then START > Campaign; the first-run message is read. */
    static GameScreen2 openMap(GameDriver game) {
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        tapText(game, "START");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        quitBattle(game);
        assertTrue(game.waitForScreen(MainMenu.class, 10000));
        tapText(game, "Campaign");
        assertTrue(game.waitForScreen(GameScreen2.class, 10000));
        GameScreen2 map = GameScreen2.instance;
        while (map.rewardPopup.playing) game.key(KeyEvent.KEYCODE_ENTER);
        return map;
    }

    static void quitBattle(GameDriver game) {
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(PauseMenu.class, 5000));
        tapText(game, "QUIT");
        // QUIT leads to a confirmation on MainScreen, and YES ends the battle.
        assertTrue(game.waitForScreen(MainScreen.class, 5000));
        tapText(game, "YES");
    }

    @Test
    public void aNodeIsSelectedItsBattleStartedAndTheSurrenderApplied() {
        GameDriver game = new GameDriver();
        GameScreen2 map = openMap(game);
        assertEquals(1, map.selectedCell);
        // The map opens with cell 1 selected and the starting 50 coins.
        assertEquals(50, map.scoreValue);

        tapCell(game, map, 3);
        assertEquals(3, map.selectedCell);
        assertFalse(map.canAct); // Bridge is level 1: locked for a level-0 player
        // 400 ms pass before the next tap, so the two cell taps are not taken as a double tap.
        game.run(400);
        tapCell(game, map, 2);
        assertEquals(2, map.selectedCell);
        assertTrue(map.canAct);

        int cameraX = map.cameraX;
        game.drag(600, 240, 300, 240, 6);
        assertTrue(map.cameraX > cameraX);
        tapKey(game, map, 3);
        // Key 3 switches the zoom between 65536 and 163840, and waiting for mode 0 as well lets
        // the change settle before the next press.
        assertTrue(game.waitFor(() -> map.zoom == 163840 && map.mode == 0, 3000));
        tapKey(game, map, 3);
        assertTrue(game.waitFor(() -> map.zoom == 65536 && map.mode == 0, 3000));
        pinch(game, 400, 300);
        // Spreading the fingers from 100 to 200 px must leave the zoom within 2000 of 98304.
        assertEquals(98304, map.zoom, 2000);
        tapKey(game, map, 3);
        assertTrue(game.waitFor(() -> map.zoom == 163840 && map.mode == 0, 3000));
        tapKey(game, map, 3);
        assertTrue(game.waitFor(() -> map.zoom == 65536 && map.mode == 0, 3000));
        game.run(400);
        game.tap(40, 120); // a double tap on the bare map zooms at that point
        game.tap(40, 120);
        // The double tap on bare map also clears the selection to -1.
        assertEquals(-1, map.selectedCell);
        assertTrue(game.waitFor(() -> map.zoom == 163840 && map.mode == 0, 3000));
        tapKey(game, map, 3);
        assertTrue(game.waitFor(() -> map.zoom == 65536 && map.mode == 0, 3000));

        game.run(400);
        tapCell(game, map, 2);
        assertEquals(2, map.selectedCell);
        tapKey(game, map, 5);
        assertTrue(game.waitForScreen(UpgradeScreen.class, 5000));
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(GameScreen2.class, 5000));

        // ENTER on a selected open node starts its battle, with the map as the battle's parent.
        game.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        BattleScreen battle = BattleScreen.instance;
        assertEquals(2, battle.matchType);
        assertSame(map, battle.parent);
        assertEquals("Camp", battle.playerTwo.title);

        quitBattle(game);
        assertTrue(game.waitForScreen(GameScreen2.class, 10000));
        // The surrender costs 10 of the 50 coins, counts once, and opens the result in mode 5.
        assertEquals(40, map.scoreValue);
        assertEquals(1, map.surrenders);
        assertEquals(5, map.mode);
        game.key(KeyEvent.KEYCODE_ENTER);
        assertEquals(0, map.mode);
        // Elapsed time reaches 100 only over frames after ENTER closes the result.
        assertTrue(game.waitFor(() -> map.playerState.elapsed == 100, 5000));
        assertNotEquals(0, map.visited[0]);
        assertEquals(0, map.visited[2]);
    }
}
