/*
 * Saves the music volume, coins and cloud user name, changes them, and then reloads through a
 * fresh loader's final step, expecting the saved values back. Flipping one bit in the save file
 * named 0 must make the next load start fresh at 50 coins. A folder occupying the name 0.tmp makes
 * a save fail and leaves unsavedChanges set until a later save succeeds. A separate test checks
 * the length prefix that DataBuffer writes before byte arrays.
 */
package game;

import static game.GameScreen2Test.onRenderThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cloud.CloudClient;
import app.core.DataBuffer;
import host.GameDriver;
import java.io.File;
import java.nio.file.Files;
import mojo.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLoaderTest {
    @Test
    public void savedVolumeCoinsAndCloudUserAreReadBackByTheNextLoaderAndACorruptRecordStartsFresh() throws Exception {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        // As the options' music slider and a won node leave them, then saved and changed again.
        onRenderThread(game, () -> {
            Platform.setFlagValue(0, 40);
            // readPlatformValues runs after flag 0 is set, so the loader holds 40 when it saves.
            GameLoader.instance2.readPlatformValues();
            GameScreen2.instance.scoreValue = 777;
            CloudClient.instance.userName = "Ann";
            GameLoader.instance2.saveState();
            // The values are changed after the save, so reading back 40, 777 and Ann proves they
            // came from the file.
            Platform.setFlagValue(0, 100);
            GameScreen2.instance.scoreValue = 0;
        });
        onRenderThread(game, GameLoaderTest::nextRunLoad);
        assertEquals(40, Platform.getSetting(0));
        assertEquals(777, GameScreen2.instance.scoreValue);
        assertEquals("Ann", CloudClient.instance.userName);

        File save = game.activity.getFileStreamPath("0");
        byte[] data = Files.readAllBytes(save.toPath());
        // Byte 9 is flipped, and the coins are expected to fall back to the starting 50 instead of
        // 777.
        data[9] ^= 1;
        Files.write(save.toPath(), data);
        onRenderThread(game, GameLoaderTest::nextRunLoad);
        assertEquals(50, GameScreen2.instance.scoreValue);

        // A save that cannot be written (its temporary file's name is taken by a folder) leaves
        // the changes marked unsaved, and the next save writes them.
        File temp = game.activity.getFileStreamPath("0.tmp");
        assertTrue(temp.mkdir());
        onRenderThread(game, () -> {
            GameScreen2.instance.scoreValue = 888;
            GameLoader.instance2.saveState();
        });
        // The failed write must leave the changes marked as unsaved.
        assertTrue(GameLoader.instance2.unsavedChanges);
        assertTrue(temp.delete());
        onRenderThread(game, () -> GameLoader.instance2.saveState());
        assertFalse(GameLoader.instance2.unsavedChanges);
        onRenderThread(game, GameLoaderTest::nextRunLoad);
        assertEquals(888, GameScreen2.instance.scoreValue);
    }

    @Test
    public void saveByteArraysKeepLengthsUpToTheirUnsignedPrefix() {
        // 40000 fits in an unsigned 16-bit length while 65536 does not; the refused write must
        // leave the position unchanged, at 2 + 40000 = 40002.
        DataBuffer buffer = new DataBuffer(200000);
        byte[] levels = new byte[40000];
        // The last byte is set, so a read that lost the tail would fail the array comparison.
        levels[39999] = 7;
        buffer.writeBytes(levels);
        try {
            buffer.writeBytes(new byte[65536]);
        } catch (RuntimeException tooLong) {
            // nothing written
        }
        assertEquals(40002, buffer.position);
        buffer.position = 0;
        assertArrayEquals(levels, buffer.readBytes());
    }

    /** The last load step of a new loader, which reads the save records. */
    private static void nextRunLoad() {
        // Clearing the static initialized flag lets a new loader run again, and setting loadStep
        // to 5 before isRunning starts it at the step that reads the save.
        GameLoader.initialized = false;
        GameLoader loader = new GameLoader();
        loader.loadStep = 5;
        loader.isRunning();
    }
}
