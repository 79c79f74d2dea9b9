/*
 * Checks the rating and reward rules of RankingScreen.applyRoundResult. round() runs each case on
 * the frame thread with a fresh record. It sets up the start-of-round charge, applies one result
 * and copies the outcome into an array. The test method then compares ratings against the rating
 * before the charge. Rating values are stored XOR-ed with MASK, so round() masks them on the way
 * in and unmasks them on the way out.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.net.LanPeerManagerTest;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ranked round-result rules (RankingScreen.applyRoundResult). */
@RunWith(RobolectricTestRunner.class)
public class RankingScreenRoundResultTest {
    static final int MASK = RankingScreenTest.MASK;

    int[] round(GameDriver game, int rating, int opponentRating, int winner, boolean surrendered, boolean disconnected) {
        RankingScreen hub = RankingScreen.INSTANCE;
        int[] result = new int[6];
        // Writes to hub must happen on the game's frame thread, so all of them go through onFrame.
        LanPeerManagerTest.onFrame(() -> {
            hub.playerRecord.index = 0;
            hub.wins = hub.losses = hub.gamesPlayed = 0;
            hub.winStreak = 2;
            // the result panel's tap area, which the player's tap takes away
            hub.touchAreas.remove(7);
            // the charge startMatch makes when a round starts
            hub.gamesPlayed++;
            // Subtraction binds tighter than XOR, so this stores (rating - 40) ^ MASK, the rating
            // after the 40-point start charge.
            hub.ratingValue = rating - 40 ^ MASK;
            hub.lastRating = opponentRating;
            hub.applyRoundResult(winner, surrendered, disconnected, false);
            result[0] = hub.ratingValue ^ MASK;
            result[1] = hub.wins;
            result[2] = hub.losses;
            result[3] = hub.gamesPlayed;
            result[4] = hub.pendingXp;
            // result[5] is set last, so once it reads 1 the other slots have been filled.
            result[5] = 1;
        });
        assertTrue(game.waitFor(() -> result[5] == 1, 3000));
        return result;
    }

    @Test
    public void roundResultsMoveRatingByTheRatingGap() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        RankingScreen.INSTANCE.opponentRecord.level = 0;
        int level = RankingScreen.INSTANCE.playerRecord.level;
        // wins: lower, equal, higher rating than the opponent
        assertEquals(1045, round(game, 1000, 1100, 0, false, false)[0]);
        int[] win = round(game, 1000, 1000, 0, false, false);
        assertEquals(1025, win[0]);
        assertEquals(1, win[1]);
        // A win brings the charged game count back from 1 to 0.
        assertEquals(0, win[3]);
        assertEquals(level * 10 + 700, win[4]);
        assertEquals(1015, round(game, 1100, 1000, 0, false, false)[0] - 100);
        // losses: lower, equal, higher
        assertEquals(995, round(game, 1000, 1100, 1, false, false)[0]);
        int[] loss = round(game, 1000, 1000, 1, false, false);
        assertEquals(985, loss[0]);
        assertEquals(1, loss[2]);
        assertEquals(level * 20 + 300, loss[4]);
        assertEquals(965, round(game, 1100, 1000, 1, false, false)[0] - 100);
        // own surrender: a loss with the smaller reward
        assertEquals(level * 20 + 100, round(game, 1000, 1000, 1, true, false)[4]);
        // lost link: the disconnect charge (one game, 40 points) is kept
        assertEquals(1, round(game, 1000, 1000, 0, false, true)[3]);
        // the rating never falls under 100
        assertEquals(100, round(game, 100, 100, 1, false, false)[0]);
    }
}
