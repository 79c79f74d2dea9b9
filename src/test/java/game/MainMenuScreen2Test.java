/*
 * Checks the title menu's keyboard navigation, its ABOUT and OPTIONS round trips, and the two
 * items that open web pages. item() finds a title entry by event id. nextUrl() takes the next
 * activity Robolectric recorded, checks that it is a VIEW intent and returns its data string. Each
 * step waits until the title screen is back before the next item is used.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import app.cloud.AboutScreen;
import app.cloud.MainMenuActivity;
import app.cloud.PageCarousel;
import host.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import widgets.Widget;

/** Title menu (job 2), ABOUT (job 20), HELP and MORE GAMES links (job 19). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuScreen2Test {
    private GameDriver game;

    private void tapWidget(Widget w) {
        game.tapWidget(w);
    }

    /** The title menu's item with this event id. */
    private Widget item(int eventId) {
        MainMenuActivity menu = MainMenuScreen2.instance;
        for (int i = 0; i < menu.currentBox.childCount; i++) {
            if (menu.currentBox.children[i].eventId == eventId) return menu.currentBox.children[i];
        }
        // The failure message carries the event id that was not found, so a missing menu entry
        // names itself.
        throw new AssertionError(eventId);
    }

    private String nextUrl() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next launch only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void titleMenuItemsOpenTheirScreensAndBackReturns() {
        game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        MainMenuScreen2 title = MainMenuScreen2.instance;
        // keys: the first press brings the keyboard focus, then down twice to OPTIONS and ENTER
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_UP);
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // If the first press puts the focus on item 0, the other presses move it 1, 2, 1, 2, so
        // the up-down pair checks movement both ways.
        assertEquals(2, title.findSelectedIndex());
        game.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(game.waitForScreen(OptionsScreen.class, 3000));
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 3000));

        // taps: ABOUT and its BACK button
        tapWidget(item(4));
        assertTrue(game.waitForScreen(AboutScreen.class, 3000));
        // Child 1 of the about screen's current container is the button tapped to return.
        tapWidget(AboutScreen.instance.currentScreen.children[1]);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 3000));

        // HELP opens the browser
        tapWidget(item(6));
        assertEquals("http://www.studio.example/help/", nextUrl());

        // MORE GAMES: a tap on the front card opens its page, BACK returns
        tapWidget(item(5));
        assertTrue(game.waitForScreen(PageCarousel.class, 3000));
        // Taps the middle of the view, in view pixels, where the front card is drawn.
        game.tap(game.view.getWidth() / 2f, game.view.getHeight() * 0.5f);
        PageCarousel carousel = PageCarousel.current;
        // scrollPos keeps a 16-bit fraction, so adding 0x8000 before the shift rounds to the
        // nearest card. For example, 0x18000 gives (0x18000 + 0x8000) >> 16 = 2.
        assertEquals(carousel.actions[(carousel.scrollPos + 0x8000) >> 16], nextUrl());
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 3000));
    }
}
