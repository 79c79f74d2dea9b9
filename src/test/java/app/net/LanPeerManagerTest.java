/*
 * Starts the game, takes the LAN transport registered as local storage and creates a second one.
 * Both transports are made to announce the same session request on the render thread. Once both
 * reach state 4, each listener must have received a PeerSession as event 1. Two bytes are sent
 * from the host side and read back in order on the joiner side. Destroying the host transport must
 * then bring the joiner event 3, a return to state 1 and a session that is no longer ready.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.MainMenuScreen2;
import host.GameDriver;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import mojo.Base;
import mojo.EventListener;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanPeerManagerTest {
    /**
     * Records every event with its data in a copy-on-write list, so entries added from another
     * thread can be read while the test iterates.
     */
    public static final class Events implements EventListener {
        public final List<Object[]> seen = new CopyOnWriteArrayList<>();

        @Override
        public void handleEvent(int event, Object source, Object data) {
            seen.add(new Object[] {event, data});
        }

        public Object data(int event) {
            // Returns the first matching event's data, or the whole record when that data is null,
            // so a null result always means the event never arrived.
            for (Object[] e : seen) if ((Integer) e[0] == event) return e[1] != null ? e[1] : e;
            return null;
        }
    }

    /** Runs on the render thread, as the screens call the transports. */
    public static void onFrame(Runnable action) {
        Platform.addPending(new Base() {
            @Override
            public void run() {
                action.run();
            }
        });
    }

    /**
     * Both transports are given this same request, with tag 2, kind byte 2 and key 1.
     */
    static SessionConfig localRequest() {
        SessionConfig request = new SessionConfig();
        request.tag = 2;
        request.kindByte = 2;
        request.key = 1;
        return request;
    }

    @Test
    public void twoPeersFindEachOtherShakeHandsTradeActionsAndReportALostPeer() {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        LanPeerManager host = (LanPeerManager) Platform.getStorage("local");
        LanPeerManager joiner = new LanPeerManager();
        Events hostEvents = new Events(), joinerEvents = new Events();
        host.addListener(hostEvents);
        joiner.addListener(joinerEvents);
        assertTrue(host.isOpen());
        onFrame(() -> host.sendCommand(localRequest()));
        // The joiner starts only after the host's flags pass 5, which fixes the announce order
        // that the kind checks below rely on.
        assertTrue(game.waitFor(() -> host.flags > 5, 5000));
        onFrame(() -> joiner.sendCommand(localRequest()));
        assertTrue(game.waitFor(() -> host.state == 4 && joiner.state == 4, 10000));

        PeerSession hostSide = (PeerSession) hostEvents.data(1), joinerSide = (PeerSession) joinerEvents.data(1);
        // The later announcer is heard first and hosts (kind 0).
        assertEquals(1, hostSide.kind);
        assertEquals(0, joinerSide.kind);
        Events joinerChannel = new Events();
        joinerSide.addListener(joinerChannel);
        // The session's own buffer is cleared, filled and flipped, so its limit ends after the two
        // written bytes when it is sent.
        ByteStream out = hostSide.buffer;
        out.clear();
        out.writeByte(2);
        out.writeByte(7);
        out.flip();
        hostSide.send(out);
        assertTrue(game.waitFor(() -> joinerChannel.data(1) != null, 5000));
        ByteStream in = joinerSide.nextBuffer();
        assertEquals(2, in.readByte());
        assertEquals(7, in.readByte());

        // The host transport is destroyed on the render thread, like every other transport call in
        // this test.
        onFrame(host::destroyTransport);
        assertTrue(game.waitFor(() -> joinerChannel.data(3) != null, 5000));
        assertEquals(1, joiner.state);
        assertTrue(!joinerSide.ready);
    }
}
