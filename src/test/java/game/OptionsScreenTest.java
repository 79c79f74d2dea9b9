/*
 * Exercises the options screen from the title menu through the menu's item 3. Volume rows, keys
 * and taps change the settings, which are read back through Platform, AudioEngine and the loader.
 * Leaving the screen decides whether menu music plays. A reset confirmation is cancelled, then
 * accepted. The profile button opens the account screen. The steps share the single
 * OptionsScreen.INSTANCE and change global state in order. Each later check assumes the values the
 * earlier steps left behind: a zero music setting, a dirty loader and a 500 score.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import app.cloud.AccountScreen;
import app.cloud.ListMenuActivity;
import audio.AudioEngine;
import host.GameDriver;
import mojo.Bounds;
import mojo.Game;
import mojo.Platform;
import mojo.SoundEngineSL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import widgets.Container;
import widgets.Widget;

/** OPTIONS (job 3): volumes by buttons, slider keys and taps, music on leaving, save, campaign reset, profile. */
@RunWith(RobolectricTestRunner.class)
public class OptionsScreenTest {
    private GameDriver game;

    private void tapWidget(Widget w) {
        game.tapWidget(w);
    }

    /**
     * Works on the title screen's current container only, so it must be called while the title
     * screen is showing.
     */
    private void open(int titleItem, Class<?> screen) {
        Container box = MainMenuScreen2.instance.currentBox;
        for (int i = 0; i < box.childCount; i++) {
            if (box.children[i].eventId == titleItem) tapWidget(box.children[i]);
        }
        assertTrue(game.waitForScreen(screen, 3000));
    }

    @Test
    public void optionsSetTheVolumesAndResetTheCampaign() {
        game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        open(3, OptionsScreen.class);
        OptionsScreen options = OptionsScreen.INSTANCE;
        // [min, slider, max] rows: music min and sounds max
        tapWidget(((Container) options.musicSlider.parent).children[0]);
        // Each volume row holds [min, slider, max], so child 0 of the music row and child 2 of the
        // sounds row set the extremes: music 0, sounds 100.
        tapWidget(((Container) options.soundsSlider.parent).children[2]);
        assertEquals(0, Platform.getSetting(0));
        assertEquals(100, AudioEngine.effectVolume);
        // keys: the focus starts on MUSIC; down to SOUNDS, left twice
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Sounds were at 100 from the max tap; two left presses leave 80, so each press moves the
        // value by 10.
        assertEquals(80, Platform.getSetting(1));
        // leaving with the music at 0 stops the menu music; the loader keeps the values for its save (dirty)
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 3000));
        assertNull(SoundEngineSL.currentMusic);
        assertTrue(GameLoader.instance2.unsavedChanges);
        assertEquals(0, GameLoader.orientation);
        // The loader's fields hold the same values as the settings, 0 and 80.
        assertEquals(80, GameLoader.hudX);

        // a tap on the music slider's far end sets it to 10 and the music starts on leaving
        open(3, OptionsScreen.class);
        Bounds b = options.musicSlider.getBounds();
        // Converts game coordinates to view pixels, because the widget bounds are in game units
        // and GameDriver.tap takes view coordinates.
        float s = game.view.getWidth() / (float) Game.width;
        game.tap((b.left + b.right - 1) * s, (b.top + b.bottom / 2f) * s);
        assertEquals(100, AudioEngine.musicVolume);
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 3000));
        assertSame(GameLoader.instance2.observer, SoundEngineSL.currentMusic);

        // RESET CAMPAIGN: NO returns to the options, YES resets and goes to the title
        GameScreen2.instance.scoreValue = 500;
        // Clearing bit 4 first lets the later check show that the reset sets it again.
        GameLoader.instance2.flags &= ~4;
        open(3, OptionsScreen.class);
        // The reset button is child 1 of row 2 inside the first child of the options screen's
        // current container.
        Container resetRow = (Container) ((Container) options.currentScreen.children[0]).children[2];
        tapWidget(resetRow.children[1]);
        assertTrue(game.waitForScreen(ListMenuActivity.class, 3000));
        game.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.waitForScreen(OptionsScreen.class, 3000));
        assertEquals(500, GameScreen2.instance.scoreValue);
        tapWidget(resetRow.children[1]);
        assertTrue(game.waitForScreen(ListMenuActivity.class, 3000));
        tapWidget(options.profileButton.currentScreen.children[2]);
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 3000));
        // After the reset the score is 50 and flag bit 4 is set.
        assertEquals(50, GameScreen2.instance.scoreValue);
        assertEquals(4, GameLoader.instance2.flags & 4);

        // Profile opens the account screen
        open(3, OptionsScreen.class);
        tapWidget(options.currentScreen.children[2]);
        assertTrue(game.waitForScreen(AccountScreen.class, 3000));
    }
}
