/*
 * Starts a local match server on port 35499 and points the app.net.host property at localhost. The
 * global socket session and a new one then ask for the same channel, and the server pairs them.
 * The first asker gets kind 0 and the second kind 1, and one byte sent from the first arrives at
 * the second. A third session aimed at an unresolvable host must report event 2 and go back to
 * state 1. The server is stopped in finally, so a failed assertion doesn't leave the port held.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.MainMenuScreen2;
import host.GameDriver;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.MatchServer;

@RunWith(RobolectricTestRunner.class)
public class SocketSessionTest {
    /**
     * The channel number is placed above the low byte, which holds 1; channel 3 gives 1 | 3 << 8 =
     * 769.
     */
    static SessionConfig channel(int number) {
        SessionConfig request = new SessionConfig();
        request.tag = 2;
        request.kindByte = 2;
        request.key = 1 | number << 8;
        return request;
    }

    @Test
    public void twoClientsOnTheSameChannelArePairedByTheMatchServerAndTalk() throws Exception {
        MatchServer server = new MatchServer(35499);
        server.start();
        // The sessions read this property when they connect, which is why changing it later
        // affects only the third session.
        System.setProperty("app.net.host", "localhost");
        try {
            GameDriver game = new GameDriver();
            assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
            SocketSession first = (SocketSession) Platform.getStorage("global");
            SocketSession second = new SocketSession();
            LanPeerManagerTest.Events firstEvents = new LanPeerManagerTest.Events();
            LanPeerManagerTest.Events secondEvents = new LanPeerManagerTest.Events();
            first.addListener(firstEvents);
            second.addListener(secondEvents);
            LanPeerManagerTest.onFrame(() -> first.sendCommand(channel(3)));
            // 300 ms pass between the two requests, so the first session is clearly the earlier
            // asker, and the kind checks below depend on that order.
            game.run(300);
            LanPeerManagerTest.onFrame(() -> second.sendCommand(channel(3)));
            assertTrue(game.waitFor(() -> first.state == 4 && second.state == 4, 10000));

            PeerSession host = (PeerSession) firstEvents.data(1), guest = (PeerSession) secondEvents.data(1);
            assertEquals(0, host.kind);
            assertEquals(1, guest.kind);
            LanPeerManagerTest.Events guestChannel = new LanPeerManagerTest.Events();
            guest.addListener(guestChannel);
            ByteStream out = host.buffer;
            out.clear();
            out.writeByte(3);
            out.flip();
            host.send(out);
            assertTrue(game.waitFor(() -> guestChannel.data(1) != null, 5000));
            // The byte comes back through the guest's next buffer only after event 1 has arrived
            // on its channel listener.
            assertEquals(3, guest.nextBuffer().readByte());

            // A server name that can't be looked up fails the search instead of leaving it waiting.
            System.setProperty("app.net.host", "nohost.invalid");
            SocketSession lost = new SocketSession();
            LanPeerManagerTest.Events lostEvents = new LanPeerManagerTest.Events();
            lost.addListener(lostEvents);
            LanPeerManagerTest.onFrame(() -> lost.sendCommand(channel(4)));
            assertTrue(game.waitFor(() -> lostEvents.data(2) != null, 10000));
            // The failed lookup must leave the session in state 1 as well as report event 2.
            assertEquals(1, lost.state);
        } finally {
            server.stop();
        }
    }
}
