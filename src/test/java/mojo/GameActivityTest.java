/*
 * Checks the activity lifecycle through GameDriver. After the title menu appears and sign-in is
 * declined, it marks a score change as unsaved and pauses. The save file "0" must exist then, and
 * frames must stop for 200 ms. On resume frames must run again, and a second pause with the dirty
 * flag cleared must leave the file byte for byte unchanged.
 */
package mojo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameScreen2;
import game.MainMenuScreen2;
import host.GameDriver;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void pauseSavesWhenDirtyAndResumeBringsTheFramesBack() throws Exception {
        GameDriver game = new GameDriver();
        assertTrue(game.waitForScreen(MainMenuScreen2.class, 20000));
        // The title's automatic sign-in shows the stand-in's sign-in screen; the player backs out.
        assertTrue(game.waitFor(() -> game.answer(false), 5000));
        // "mf" names the product and its version
        assertEquals("Game", Game.getTitle());
        assertEquals("2.10.6", Game.getVersion());
        File save = game.activity.getFileStreamPath("0");
        GameScreen2.instance.scoreValue = 60;
        // The score change alone would not be saved; the dirty flag is what makes pause write.
        Game.instance.unsavedChanges = true;
        game.controller.pause();
        assertTrue(GameSurfaceView.paused);
        // Read straight after pause(), so the save must be on disk by the time pause returns.
        byte[] saved = Files.readAllBytes(save.toPath());
        int frame = Game.frameCount;
        game.run(200);
        // The frame count stays the same while 200 ms pass, which proves the render loop is halted
        // while paused.
        assertEquals(frame, Game.frameCount);

        game.controller.resume();
        assertFalse(GameSurfaceView.paused);
        assertTrue(game.waitFor(() -> Game.frameCount > frame, 2000));
        // The save cleared the dirty flag: a change made without it is not saved on pause.
        GameScreen2.instance.scoreValue = 61;
        game.controller.pause();
        assertArrayEquals(saved, Files.readAllBytes(save.toPath()));
    }
}
