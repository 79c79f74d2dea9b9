package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import app.cloud.CloudClient;
import app.net.LanPeerManagerTest;
import app.net.SocketSession;
import host.GameDriver;
import java.nio.file.Files;
import java.nio.file.Path;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class RankingScreenTest {
    static final int MASK = 0x98BADCFE;

    /** A client state that holds a session, as record 4 restores it (the session's signature check is not faked). */
    static void holdSession() {
        CloudClient client = CloudClient.instance;
        client.sessionToken = "session-1";
        client.sessionExpiry = 0;
        client.userId = "1";
        client.userName = "Tester";
    }

    @Test
    public void hubShowsProfileSearchesCancelsAndSubmitsARoundResult() throws Exception {
        System.setProperty("app.net.host", "localhost");
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        CloudServer cloud = new CloudServer(0, Files.createTempFile("news", ".json"), Platform.udid);
        cloud.start();
        System.setProperty("app.cloud.url", "http://localhost:" + cloud.getPort());
        try {
            RankingScreen hub = RankingScreen.INSTANCE;
            LanPeerManagerTest.onFrame(() -> {
                holdSession();
                // START > Multiplayer
                GameLoader.instance2.attachScreen(hub);
            });
            assertTrue(game.waitForScreen(RankingScreen.class, 5000));
            assertEquals("Tester", hub.playerRecord.title);
            assertEquals(1, hub.state);

            game.key(KeyEvent.KEYCODE_ENTER);
            assertTrue(game.waitFor(() -> hub.matchmaker != null && ((SocketSession) hub.matchmaker).state == 2, 3000));
            assertTrue(hub.showingStatus);
            game.tap(400, 240);
            assertFalse(hub.showingStatus);
            assertEquals(1, ((SocketSession) hub.matchmaker).state);

            LanPeerManagerTest.onFrame(() -> {
                // rated 1000 before the round's charge, against an equal rating
                hub.ratingValue = 960 ^ MASK;
                hub.lastRating = 1000;
                hub.applyRoundResult(hub.playerRecord.index, false, false, false);
            });
            assertTrue(game.waitFor(() -> CloudClient.instance.bestScores[1] == 1025, 5000));
        } finally {
            cloud.stop();
        }
    }

    int[] round(GameDriver game, int rating, int opponentRating, int winner, boolean surrendered, boolean disconnected) {
        RankingScreen hub = RankingScreen.INSTANCE;
        int[] result = new int[6];
        LanPeerManagerTest.onFrame(() -> {
            hub.playerRecord.index = 0;
            hub.wins = hub.losses = hub.gamesPlayed = 0;
            hub.winStreak = 2;
            // the charge submitResult makes when a round starts
            hub.gamesPlayed++;
            hub.ratingValue = rating - 40 ^ MASK;
            hub.lastRating = opponentRating;
            hub.applyRoundResult(winner, surrendered, disconnected, false);
            result[0] = hub.ratingValue ^ MASK;
            result[1] = hub.wins;
            result[2] = hub.losses;
            result[3] = hub.gamesPlayed;
            result[4] = hub.pendingXp;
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
