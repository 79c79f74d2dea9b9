/*
 * Checks the news feed from the title screen against a local cloud server. The badge opens the
 * list, and the test checks the first headline, the first item's picture and the single cached
 * download. Tapping an item must start a view intent carrying that item's address. The test then
 * zeroes both refresh times, returns to the title and waits for the feed to settle in state 2
 * again. The reopened list must have its first picture loaded as well.
 */
package app.cloud;

import static app.cloud.CloudClientTest.child;
import static app.cloud.CloudClientTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import game.MainMenuScreen2;
import host.GameDriver;
import java.io.File;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.CloudServer;
import widgets.Container;
import widgets.Label;
import widgets.Widget;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedScreenTest {
    @Test
    public void newsBadgeOpensTheListWithPicturesAndLinks() throws Exception {
        GameDriver game = new GameDriver();
        CloudServer server = CloudClientTest.startCloud(game, true);
        MainMenuScreen2 menu = CloudClientTest.title(game);
        // The badge is taken as the title screen's last child, and its eventId of 7 is checked
        // first, so a change in child order fails here rather than in a later wait.
        Widget badge = menu.currentScreen.children[menu.currentScreen.childCount - 1];
        assertEquals(7, badge.eventId);
        tap(game, badge);
        NewsFeedScreen news = NewsFeedScreen.INSTANCE;
        // The wait needs both state 3 and the news screen being current, so the list is read only
        // once it is built and showing.
        assertTrue(game.waitFor(() -> news.state == 3 && GameDriver.screen() == news, 15000));
        Container list = (Container) child(news.currentScreen, 0, 0);
        assertEquals("Second", ((Label) child(list, 0, 0, 0, 0)).text);
        assertNotNull(((NewsItem) news.items.elements[0]).image);
        // Exactly one entry is expected under the cache directory's http folder once the pictures
        // have loaded.
        assertEquals(1, new File(Platform.context.getCacheDir(), "http").list().length);
        // The third child of the list is tapped, and the shadow application records the intent
        // that the tap starts, whose action and data are read below.
        tap(game, list.children[2]);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.studio.example/a", view.getDataString());
        // A day later the title fetches the news again: the new list loads its pictures too.
        news.lastRefreshTime = NewsFeedScreen.lastFetchTime = 0;
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 5000));
        // Waiting for state 2 lets the fetch started by the title finish before the badge is
        // tapped again.
        assertTrue(game.waitFor(() -> news.state == 2, 15000));
        tap(game, badge);
        assertTrue(game.waitFor(() -> news.state == 3 && GameDriver.screen() == news, 15000));
        assertNotNull(((NewsItem) news.items.elements[0]).image);
        // Stopping the server last frees it only after every wait that depends on it has passed.
        server.stop();
    }
}
