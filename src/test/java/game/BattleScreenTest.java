/*
 * Plays whole battles by pressing the reel controls on the human turn and letting time pass
 * otherwise. The tutorial is played with ENTER and a campaign battle with taps on the reel touch
 * regions. playToTheEnd loops until phase 13 or 0, or until a 150-second limit. Along the way it
 * notes whether the computer acted and whether a unit sprite appeared, and the static unitPlaced
 * flag keeps the latter across calls.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Battles started from the real screens (tutorial, then campaign), played through the reel
 * button, its touch regions and ENTER against the computer, to a leader's death.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleScreenTest {

    /** Taps a touch region of the reel panel (10 button, 11..13 reels). */
    static void tapRegion(GameDriver game, int key) {
        // The region table holds six shorts per key; entries 1 to 4 of a row are read as x, y,
        // width and height, and the tap lands in the centre.
        short[] t = (short[]) BattleScreen.instance.reels.canvas.table;
        int row = BattleScreen.instance.reels.canvas.indexOfKey(key) * 6;
        GameScreen2Test.tapGame(game, t[row + 1] + t[row + 3] / 2, t[row + 2] + t[row + 4] / 2);
    }

    /**
     * Plays the human side (spin, then stop) until a leader dies; returns the losing side. The
     * computer's turns pass by themselves.
     */
    static boolean unitPlaced;

    static int playToTheEnd(GameDriver game, boolean byKeys) {
        BattleScreen b = BattleScreen.instance;
        long end = System.currentTimeMillis() + 150000;
        boolean computerMoved = false;
        while (b.phase != 13 && b.phase != 0 && System.currentTimeMillis() < end) {
            // A muted player reaching phase 2 or later counts as the computer having moved.
            computerMoved |= b.players[b.turn].muted && b.phase >= 2;
            unitPlaced |= b.sides[0].parts[0].sprite != null;
            // Phase 1 takes the spin, and phase 2 takes a stop once the reels are ready; when
            // tapping, the reel is chosen as 11 + turnCount % 3, so turn 4 stops reel 12.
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
        // Leaving the loop by timeout or by phase 0 fails here, since only phase 13 is accepted.
        assertEquals(13, b.phase);
        assertTrue(computerMoved);
        // The action menu's side is read as the loser, and loser ^ 1 flips between 0 and 1 to
        // reach the winner, whose leader sprite must remain.
        int loser = b.actionMenu.side;
        assertNull(b.sides[loser].left.sprite);
        assertNotNull(b.sides[loser ^ 1].left.sprite);
        return loser;
    }

    @Test
    public void tutorialThenCampaignBattleEndAndReportTheirResults() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        GameScreen2Test.tapText(game, "START");
        assertTrue(game.waitForScreen(BattleScreen.class, 5000));
        BattleScreen b = BattleScreen.instance;
        assertEquals(3, b.matchType);
        assertTrue(b.playerTwo.muted);
        playToTheEnd(game, true);
        assertTrue(unitPlaced); // the tutorial's first reels give a triple
        assertTrue(game.waitForScreen(MainMenu.class, 10000));

        GameScreen2Test.tapText(game, "Campaign");
        assertTrue(game.waitForScreen(GameScreen2.class, 10000));
        GameScreen2 map = GameScreen2.instance;
        while (map.rewardPopup.playing) game.key(KeyEvent.KEYCODE_ENTER);
        // The coins before the battle are kept, so the result can be compared with them
        // afterwards.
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
}
