/*
 * Builds a MediaSoundEngine over the app's assets and an SDK24 SoundPool and installs it as
 * AudioEngine.instance. The SoundEffect and MusicTrack constructors, which take no engine, then
 * work through it. One test drives load completions by sample id; the other plays a track to its
 * end and checks that a pause and resume do not restart it.
 */
package mojo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import audio.AudioEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The SoundPool and MediaPlayer engine that the game falls back to when OpenSL fails to start. */
@RunWith(RobolectricTestRunner.class)
public class MediaSoundEngineTest {
    private static MediaSoundEngine engine() {
        Platform.assets = RuntimeEnvironment.getApplication().getAssets();
        SDK.instance = new SDK24();
        MediaSoundEngine engine = new MediaSoundEngine();
        engine.soundPool = SDK.instance.createSoundPool();
        // Must come last: effects and tracks made after this point reach the engine through this
        // static.
        AudioEngine.instance = engine;
        return engine;
    }

    @Test
    public void effectsWhoseAssetIsMissingDoNotHoldUpTheQueue() {
        MediaSoundEngine engine = engine();
        // The missing asset is passed over at once, so the next effect starts loading and the
        // queue is left empty.
        new SoundEffect("snd/missing.wav");
        new SoundEffect("snd/effect.wav");
        assertTrue(engine.pendingEffects.isEmpty());
        assertTrue(engine.effectLoading);
        new SoundEffect("snd/missing.wav");
        new SoundEffect("snd/effect.wav");
        // Completions come in sample-id order. After id 1 the queued pair has already moved on,
        // and id 2 ends loading.
        engine.onLoadComplete(engine.soundPool, 1, 0);
        assertTrue(engine.pendingEffects.isEmpty());
        engine.onLoadComplete(engine.soundPool, 2, 0);
        assertFalse(engine.effectLoading);
    }

    @Test
    public void aTrackThatHasEndedStaysEndedAfterAPause() {
        // Gives every source media info, so the shadow MediaPlayer can prepare and play the asset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaSoundEngine engine = engine();
        new MusicTrack("snd/music.wav").play();
        assertTrue(engine.musicPlayer.isPlaying());
        shadowOf(engine.musicPlayer).invokeCompletionListener();
        engine.pause();
        engine.resume();
        assertFalse(engine.musicPlayer.isPlaying());
    }
}
