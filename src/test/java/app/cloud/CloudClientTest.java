package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.DataBuffer;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.net.JsonReader;
import game.MainMenuScreen2;
import host.GameDriver;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import mojo.Platform;
import mojo.UrlFetchTask;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.server.CloudServer;
import widgets.Container;
import widgets.Widget;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    static final String NEWS = "[{'time':1700000000,'link':'http://www.studio.example/a','title':'First','message':'one|two',"
            + "'picture':'http://localhost:PORT/files/card.png'},{'time':1800000000,'title':'Second','message':'three'}]";

    /** Starts the cloud stand-in for the launched game; with a session, the client holds one as record 4 restores it. */
    static CloudServer startCloud(GameDriver game, boolean session) throws Exception {
        // The result is not asserted; a client that never appears fails later steps instead.
        game.waitFor(() -> CloudClient.instance != null && CloudClient.instance.deviceId != null, 20000);
        Path dir = Files.createTempDirectory("cloud");
        // Port 0 lets the system pick a free port, read back with getPort after start.
        CloudServer server = new CloudServer(0, dir.resolve("news.json"), Platform.udid);
        server.start();
        System.setProperty("app.cloud.url", "http://localhost:" + server.getPort());
        Files.writeString(dir.resolve("news.json"), NEWS.replace('\'', '"').replace("PORT", "" + server.getPort()));
        Files.copy(Path.of("src/main/assets/img/card.png"), dir.resolve("card.png"));
        if (session) {
            DataBuffer record = new DataBuffer(256);
            // Record fields in write order: byte 1, short 4, four zero ints, the device id and
            // session "s1", a zero long, "u1", "Agent One" and a null string, a zero long and a
            // zero byte.
            record.writeByte(1);
            record.writeShort(4);
            for (int i = 0; i < 4; i++) record.writeInt(0);
            for (String s : new String[] {CloudClient.instance.deviceId, "s1"}) record.writeString(s);
            record.writeLong(0);
            for (String s : new String[] {"u1", "Agent One", null}) record.writeString(s);
            record.writeLong(0);
            record.writeByte(0);
            // Rewinds so restoreState reads from the first byte.
            record.position = 0;
            CloudClient.instance.restoreState(record);
        }
        return server;
    }

    static void tap(GameDriver game, Widget w) {
        game.tapWidget(w);
    }

    static Widget child(Widget w, int... path) {
        // Every step but the last must land on a Container, or the cast throws.
        for (int i : path) w = ((Container) w).children[i];
        return w;
    }

    static MainMenuScreen2 title(GameDriver game) {
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 30000));
        assertTrue(game.waitFor(() -> NewsFeedScreen.INSTANCE.state != 0 || !CloudClient.instance.isOpen(), 10000));
        return (MainMenuScreen2) GameDriver.screen();
    }

    /**
     * A copy-on-write list, so the listener can add from another thread while the test thread
     * reads without a lock.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();

    private Object[] call(GameDriver game, Runnable request) {
        events.clear();
        request.run();
        // Only the first event is returned; any later ones are ignored.
        assertTrue(game.waitFor(() -> !events.isEmpty(), 15000));
        return events.get(0);
    }

    static void agent(CloudClient client, String session, String name) {
        client.sessionToken = session;
        // paramBuffer is shared and static, holding the name/value pair sent with the request;
        // pendingName records the name asked for.
        CloudClient.paramBuffer[0] = "name";
        CloudClient.paramBuffer[1] = client.pendingName = name;
        client.sendRequest(2, 2, "/me/agent", CloudClient.paramBuffer, 1);
    }

    @Test(timeout = 10000)
    public void repliesCutOffInsideAnArrayAreErrors() {
        // Each text breaks off inside an array and must throw JSONException rather than yield a
        // partial value.
        for (String cut : new String[] {"[", "[{'a':1},", "{'rows':[1,"}) {
            try {
                new JsonReader(cut).nextValue();
                fail(cut);
            } catch (JSONException expected) {
                // the reply is dropped as unreadable
            }
        }
    }

    @Test(timeout = 10000)
    public void aReplyWhoseBodyBreaksOffIsAFailure() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    // The chunk header announces 0x10 = 16 bytes but only 3 follow before the
                    // socket closes, so the body is incomplete.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nabc".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                    // the fetch sees the closed link
                }
            }).start();
            HttpResponse response = new HttpResponse();
            UrlFetchTask.fetch(HttpRequest.createGET("http://localhost:" + listener.getLocalPort() + "/me/news", null, 0), response);
            // Only requires that a broken body is not reported as 200.
            assertFalse(response.getResponseCode() == 200);
        }
    }

    @Test
    public void eachCallThroughTheStandIn() throws Exception {
        GameDriver game = new GameDriver();
        CloudServer server = startCloud(game, true);
        title(game);
        CloudClient client = CloudClient.instance;
        client.addListener((type, source, data) -> events.add(new Object[] {type, data}));

        Object[] news = call(game, () -> client.sendRequest(3, 0, "/me/news", CloudClient.paramBuffer, 0));
        assertEquals(8, news[0]);
        NewsItem[] items = (NewsItem[]) news[1];
        assertEquals("Second", items[1].title);
        // The second news entry, which has no picture, is not marked loaded.
        assertFalse(items[1].loaded);

        // The seed is stored XORed with this mask, and the leaderboard row below must then report
        // 500 for the player.
        CloudClient.scoreSeeds[2] = 500 ^ 0x98badcfe;
        assertEquals(4, call(game, () -> client.submitScore(2))[0]);
        Object[] board = call(game, () -> client.fetchLeaderboard(2, 0, 0));
        assertEquals(6, board[0]);
        ScoreEntry row = ((ScoreEntry[]) board[1])[0];
        assertTrue(row.isPlayer);
        assertEquals(500, row.score);

        // From the same replies: 12 is the success event and 11 the refusal. s2 already holds
        // "Taken", so s1 asking for it is refused, and "Free" is then granted and stored as
        // userName.
        assertEquals(12, call(game, () -> agent(client, "s2", "Taken"))[0]);
        assertEquals(11, call(game, () -> agent(client, "s1", "Taken"))[0]);
        assertEquals(12, call(game, () -> agent(client, "s1", "Free"))[0]);
        assertEquals("Free", client.userName);

        client.sessionToken = null;
        // Without a session token, open sends event 1 and leaves the client closed.
        assertEquals(1, call(game, client::open)[0]);
        assertFalse(client.isOpen());
        server.stop();
    }
}
