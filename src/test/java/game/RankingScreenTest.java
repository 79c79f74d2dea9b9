/*
 * Starts the game, runs a local CloudServer on a free port and points app.cloud.url and
 * app.net.host at localhost. Then, inside LanPeerManagerTest.onFrame, it fakes a signed-in
 * CloudClient and attaches the ranking hub. It checks that the hub shows the player's name, that
 * ENTER starts matchmaking whose SocketSession reaches state 2 with a status shown, and that a tap
 * cancels it back to state 1. Last, it applies a round result and waits for the new score to reach
 * CloudClient.bestScores. The finally block stops the server even when an assertion fails.
 */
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
    /**
     * The hub's ratingValue is written through this mask, so a rating of 960 is stored as 960 ^
     * MASK.
     */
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
        // The cloud URL below is built from getPort() after start(), so the client uses the port
        // the server actually has rather than the 0 passed here.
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
            // matchmaker is null until ENTER has been handled, so the null check must come first
            // or the cast would throw on an early poll.
            assertTrue(game.waitFor(() -> hub.matchmaker != null && ((SocketSession) hub.matchmaker).state == 2, 3000));
            assertTrue(hub.showingStatus);
            game.tap(400, 240);
            assertFalse(hub.showingStatus);
            // After the tap the session is back at state 1 and the status is hidden.
            assertEquals(1, ((SocketSession) hub.matchmaker).state);

            LanPeerManagerTest.onFrame(() -> {
                // rated 1000 before the round's charge, against an equal rating
                hub.ratingValue = 960 ^ MASK;
                hub.lastRating = 1000;
                hub.applyRoundResult(hub.playerRecord.index, false, false, false);
            });
            // The score arrives some frames after the result is applied, so it is polled for up to
            // 5 s rather than read once.
            assertTrue(game.waitFor(() -> CloudClient.instance.bestScores[1] == 1025, 5000));
        } finally {
            cloud.stop();
        }
    }
}
