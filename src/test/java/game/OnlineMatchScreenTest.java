/*
 * Runs a local-network duel against a second LanPeerManager built inside the test. The title
 * screen opens the Local Net menu, and PLAY starts the screen's own connector. The second
 * transport then sends a request and gets a PeerSession through its listener. Over that session it
 * reads the screen's opening message and answers as the host, which starts a battle. Destroying
 * the second transport must end that battle. All changes to game objects run through
 * LanPeerManagerTest.onFrame so that they happen on the game's frame thread.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.net.ByteStream;
import app.net.LanPeerManager;
import app.net.LanPeerManagerTest;
import app.net.PeerSession;
import app.net.SessionConfig;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineMatchScreenTest {
    @Test
    public void localNetSearchMeetsAnotherPeerStartsTheBattleAndReportsItsLoss() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        // START > Duel > Local Net
        LanPeerManagerTest.onFrame(() -> GameLoader.instance2.attachScreen(MainMenuScreen.instance));
        assertTrue(game.waitForScreen(MainMenuScreen.class, 5000));
        OnlineMatchScreen menu = MainMenuScreen.instance.localNetMenu;
        LanPeerManagerTest.onFrame(() -> GameLoader.instance2.attachScreen(menu));
        assertTrue(game.waitForScreen(OnlineMatchScreen.class, 5000));
        // PLAY
        LanPeerManagerTest.onFrame(() -> menu.handleCommand(2, 0));
        LanPeerManager screenSide = (LanPeerManager) menu.matchConnector;
        // The second transport is created only after this wait, so its request arrives once the
        // screen's connector shows these state and flags values.
        assertTrue(game.waitFor(() -> screenSide.state == 2 && screenSide.flags > 5, 5000));

        // the other instance's transport
        LanPeerManager other = new LanPeerManager();
        LanPeerManagerTest.Events events = new LanPeerManagerTest.Events();
        other.addListener(events);
        SessionConfig request = new SessionConfig();
        request.tag = 2;
        request.kindByte = 2;
        request.key = 1;
        LanPeerManagerTest.onFrame(() -> other.sendCommand(request));
        // The channel arrives through the listener's data slot 1, so the test waits until that
        // slot is filled.
        assertTrue(game.waitFor(() -> events.data(1) != null, 10000));
        PeerSession channel = (PeerSession) events.data(1);
        LanPeerManagerTest.Events messages = new LanPeerManagerTest.Events();
        channel.addListener(messages);
        assertTrue(game.waitFor(() -> messages.data(1) != null, 5000));
        ByteStream in = channel.nextBuffer();
        // The first message from the screen side starts with the bytes 0 and 5, read in order from
        // the same stream.
        assertEquals(0, in.readByte());
        assertEquals(5, in.readByte());

        // as the hosting side: difficulty and baseline, then the seed
        LanPeerManagerTest.onFrame(() -> {
            ByteStream out = channel.buffer;
            // The single channel buffer is reused, so clear() comes before each message and flip()
            // comes after it. flip() makes exactly the bytes just written readable. Without the
            // second clear(), the seed message would be added after the first one.
            out.clear();
            out.writeByte(0);
            out.writeByte(5);
            out.writeByte(-1);
            out.flip();
            channel.send(out);
            out.clear();
            out.writeByte(1);
            out.writeLong(System.currentTimeMillis());
            out.writeByte(13);
            out.writeByte(0);
            out.flip();
            channel.send(out);
        });
        assertTrue(game.waitForScreen(BattleScreen.class, 10000));

        LanPeerManagerTest.onFrame(other::destroyTransport);
        // The test passes as soon as the screen is no longer a BattleScreen. It does not check
        // which screen follows.
        assertTrue(game.waitFor(() -> !(GameDriver.screen() instanceof BattleScreen), 10000));
    }
}
