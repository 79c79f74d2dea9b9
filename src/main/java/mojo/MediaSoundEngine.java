/*
 * Plays audio on Android, using SoundPool for short effects and one MediaPlayer for music. Effects
 * load one at a time: loadEffect starts a load or queues the effect, and each SoundPool completion
 * callback pops the next queued one. pendingEffects and effectLoading change only under the
 * queue's lock. playMusic sets currentMusic, musicPlaying and musicPlayer on success, stopMusic
 * clears all three, and onCompletion clears only musicPlaying. Volumes given as percentages pass
 * through percentToGain.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import audio.AudioEngine;
import app.core.PendingEvent;

import java.util.ArrayDeque;

public final class MediaSoundEngine extends AudioEngine implements MediaPlayer.OnCompletionListener, SoundPool.OnLoadCompleteListener {
    /**
     * Effects waiting for the SoundPool load in flight to finish; also the lock guarding
     * effectLoading.
     */
    public final ArrayDeque<SoundEffect> pendingEffects = new ArrayDeque<>();
    public MusicTrack currentMusic;
    public boolean effectLoading;
    /**
     * Linear gain for effects, already converted from a percentage.
     */
    public float effectVolume = 1.0f;
    public boolean musicPlaying;
    public MediaPlayer musicPlayer;
    public SoundPool soundPool;

    /**
     * Maps a percentage onto a 50 dB range: 100 gives 10^0 = 1.0 and 50 gives 10^(-25/20), about
     * 0.056. 0 is forced to silence instead of 10^-2.5, about 0.003. Values over 100 give a gain
     * above 1.
     */
    public static float percentToGain(int percent) {
        if (percent == 0) return 0.0f;
        float volume = 50.0f - ((percent * 50.0f) / 100.0f);
        return (float) Math.pow(10, -(volume / 20));
    }

    @Override
    public final void loadEffect(SoundEffect effect) {
        synchronized (this.pendingEffects) {
            // While a load is in flight, further effects wait in the queue. The flag is cleared
            // when onLoadComplete finds the queue empty, or here when the asset fails to open.
            if (this.effectLoading) {
                this.pendingEffects.addLast(effect);
            } else {
                this.effectLoading = true;
                String path = effect.path;
                AssetFileDescriptor afd = null;
                try {
                    afd = Platform.assets.openFd(path);
                } catch (Exception e) {
                }
                if (afd != null) {
                    // The returned sample id is kept for playback; if the asset cannot be opened,
                    // soundId stays 0 and playEffect ignores the effect.
                    effect.soundId = this.soundPool.load(afd, 1);
                    try {
                        afd.close();
                    } catch (Exception e) {
                    }
                } else {
                    this.effectLoading = false;
                }
            }
        }
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int sampleId, int status) {
        MediaSoundEngine engine = this;
        SoundEffect effect = null;
        synchronized (engine.pendingEffects) {
            // sampleId and status are ignored, so every completion, successful or not, moves the
            // queue on.
            SoundEffect effect2 = engine.pendingEffects.poll();
            effect = effect2;
            if (effect2 == null) {
                engine.effectLoading = false;
            }
        }
        // The next load runs outside the lock; effectLoading stays true, so concurrent loadEffect
        // calls keep queueing.
        if (effect != null) {
            String path = effect.path;
            AssetFileDescriptor afd = null;
            try {
                afd = Platform.assets.openFd(path);
            } catch (Exception e) {
            }
            if (afd != null) {
                effect.soundId = engine.soundPool.load(afd, 1);
                try {
                    afd.close();
                } catch (Exception e) {
                }
            } else {
                // No load starts for this one, so the next queued effect is taken at once.
                onLoadComplete(pool, 0, 0);
            }
        }
    }

    /**
     * Fires only for non-looping tracks, which playMusic registers; clearing musicPlaying lets a
     * later playMusic of the same track start it again.
     */
    @Override
    public final void onCompletion(MediaPlayer player) {
        this.musicPlaying = false;
        MusicTrack current = this.currentMusic;
        if (current != null) {
            // The end event is deferred through PendingEvent rather than dispatched inside the
            // player callback.
            PendingEvent.dispatchEventLater(current, 1, null);
        }
    }

    @Override
    public final void pause() {
        MediaPlayer mediaPlayer = this.musicPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        SoundPool soundPool = this.soundPool;
        if (soundPool != null) {
            // autoPause pauses every active SoundPool stream, and resume undoes it with
            // autoResume.
            soundPool.autoPause();
        }
    }

    @Override
    public final void playEffect(SoundEffect effect) {
        int id = effect.soundId;
        // 0 means the sample never got an id, so nothing plays.
        if (id == 0) return;
        int streamId = effect.streamId;
        boolean loop = effect.looping;
        // A looping effect keeps at most one stream: its earlier loop is stopped before a new one
        // starts, while one-shot plays overlap.
        if (streamId != 0 && loop) {
            this.soundPool.stop(streamId);
        }
        float volume = this.effectVolume;
        // Loop count -1 repeats forever and 0 plays once, at the same gain on both channels with
        // rate 1.0. The new stream id replaces the stored one.
        effect.streamId = this.soundPool.play(id, volume, volume, 0, loop ? -1 : 0, 1.0f);
    }

    @Override
    public final void playMusic(MusicTrack track) {
        MediaSoundEngine engine = this;
        MusicTrack current = engine.currentMusic;
        // The same track restarts only once it has finished or failed; while it still plays, this
        // call does nothing.
        if (current == track) {
            if (engine.musicPlaying) return;
        }
        if (current != null) {
            // stop goes through AudioEngine.instance.stopMusic, which releases the player when
            // that engine is this one.
            current.stop();
            engine.currentMusic = null;
        }
        engine.musicPlaying = false;
        try {
            String path = track.path;
            AssetFileDescriptor afd = null;
            try {
                afd = Platform.assets.openFd(path);
            } catch (Exception e) {
            }
            // A missing asset returns with nothing playing and currentMusic null.
            if (afd == null) return;
            engine.musicPlayer = SDK.instance.createPlayer();
            engine.musicPlayer.setLooping(track.looping);
            if (!track.looping) {
                engine.musicPlayer.setOnCompletionListener(engine);
            }
            // The gain comes from the shared AudioEngine.musicVolume percentage.
            float gain = percentToGain(AudioEngine.musicVolume);
            engine.musicPlayer.setVolume(gain, gain);
            // The descriptor points into a larger file, so offset and length select the asset. It
            // is closed once the source is set, or setting it failed.
            try {
                engine.musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            // prepare is synchronous and must complete before start.
            engine.musicPlayer.prepare();
            engine.musicPlayer.start();
            // These are set only after start succeeds. Any exception leaves musicPlaying false and
            // currentMusic null, and releases the player.
            engine.musicPlaying = true;
            engine.currentMusic = track;
        } catch (Exception e2) {
            if (engine.musicPlayer != null) {
                engine.musicPlayer.release();
                engine.musicPlayer = null;
            }
        }
    }

    @Override
    public final void resume() {
        MediaPlayer mediaPlayer = this.musicPlayer;
        // A track that has completed stays stopped.
        if (mediaPlayer != null && this.musicPlaying) {
            mediaPlayer.start();
        }
        SoundPool soundPool = this.soundPool;
        if (soundPool != null) {
            soundPool.autoResume();
        }
    }

    @Override
    public final void setEffectVolume(int percent) {
        // Only streams started afterwards use the new gain; streams already playing keep their
        // volume.
        this.effectVolume = percentToGain(percent);
    }

    @Override
    public final void setMusicVolume(int percent) {
        MediaPlayer player = this.musicPlayer;
        if (player == null) return;
        // The gain is read from AudioEngine.musicVolume. Without a player there is nothing to
        // update, and the next playMusic applies the level.
        float gain = percentToGain(AudioEngine.musicVolume);
        player.setVolume(gain, gain);
    }

    @Override
    public final void shutdown() {
        SoundPool soundPool = this.soundPool;
        if (soundPool != null) {
            soundPool.release();
            // Nulled so that pause and resume skip the released pool.
            this.soundPool = null;
        }
        MusicTrack musicTrack = this.currentMusic;
        if (musicTrack != null) {
            // The track calls back into stopMusic through AudioEngine.instance.
            musicTrack.stop();
            this.currentMusic = null;
        }
    }

    @Override
    public final void stopEffect(SoundEffect effect) {
        int streamId = effect.streamId;
        if (streamId != 0) {
            // Cleared before stopping, so a repeated stopEffect does nothing.
            effect.streamId = 0;
            this.soundPool.stop(streamId);
        }
    }

    @Override
    public final void stopMusic(MusicTrack track) {
        // Requests for any track other than the current one are ignored.
        if (track != this.currentMusic) return;
        MediaPlayer player = this.musicPlayer;
        if (player == null) return;
        // Errors from stop or release are swallowed, and the state below is reset regardless.
        try {
            player.stop();
            this.musicPlayer.release();
        } catch (Exception e) {
        }
        this.musicPlayer = null;
        this.musicPlaying = false;
        this.currentMusic = null;
    }

    /**
     * Nothing to poll, because track ends arrive through onCompletion.
     */
    @Override
    public final void update() {
    }
}
