/*
 * Drives a native audio engine through static native calls. Effects load on a background worker:
 * loadEffect queues the effect under the queue's lock and starts a thread if none is running. run
 * drains the queue and loads each effect outside the lock. One track plays at a time, held in the
 * static currentMusic, and update polls the native side and sends event 1 to that track.
 */
package mojo;

import android.content.res.AssetManager;
import audio.AudioEngine;
import app.core.ObjectQueue;

public final class SoundEngineSL extends AudioEngine implements Runnable {
    public static MusicTrack currentMusic;
    public final ObjectQueue queue = new ObjectQueue();
    public boolean running;

    public static native int EffectLoad(String path);

    private static native int EffectPlay(int soundId, boolean looping, int volume, int rate);

    private static native void EffectStop(int streamId);

    private static native void MusicPlay(String path, int volume, boolean looping);

    private static native void MusicStop();

    private static native int MusicUpdate();

    private static native void MusicVolume(int volume);

    public static native int startup(AssetManager assets, String rootPath, int maxEffects, boolean enableMidi);

    @Override
    public native void pause();

    @Override
    public native void resume();

    @Override
    public native void shutdown();

    @Override
    public final void loadEffect(SoundEffect effect) {
        SoundEngineSL engine = this;
        synchronized (engine.queue) {
            engine.queue.add(effect);
            // running is set and cleared only under the queue lock, so after a worker clears it,
            // the next loadEffect starts a new thread.
            if (!engine.running) {
                engine.running = true;
                new Thread(engine).start();
            }
            // Wakes a worker blocked in wait.
            engine.queue.notify();
        }
    }

    @Override
    public final void playEffect(SoundEffect effect) {
        int id = effect.soundId;
        if (id == 0) return;
        int streamId = effect.streamId;
        boolean loop = effect.looping;
        // One-shot effects are skipped at zero volume; looping ones still start.
        if (!loop && AudioEngine.effectVolume == 0) return;
        if (streamId != 0 && loop) EffectStop(streamId);
        effect.streamId = EffectPlay(id, loop, AudioEngine.effectVolume, 0);
    }

    @Override
    public final void playMusic(MusicTrack track) {
        MusicTrack current = currentMusic;
        // Playing the current track again does nothing, even after it has ended, because update
        // does not clear currentMusic.
        if (current == track) return;
        if (current != null) MusicStop();
        currentMusic = track;
        MusicPlay(track.path, AudioEngine.musicVolume, track.looping);
    }

    @Override
    public final void run() {
        for (;;) {
            SoundEffect effect;
            synchronized (queue) {
                boolean empty;
                ObjectQueue oq = queue;
                empty = (oq.head == oq.tail);
                if (empty) {
                    try {
                        // On an empty queue the worker waits up to one second; if the queue is
                        // still empty, the null head item ends the worker.
                        oq.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
                ObjectQueue oq2 = queue;
                int h = oq2.head;
                Object[] items = oq2.elements;
                // A null slot at head means the queue is empty; otherwise the slot is cleared and
                // head advances, so with 16 slots head 15 wraps to 0.
                Object item = items[h];
                if (item != null) {
                    items[h] = null;
                    // The queue is a ring buffer with a power-of-two capacity.
                    oq2.head = (h + 1) & items.length - 1;
                }
                effect = (SoundEffect) item;
                running = (effect != null);
            }
            if (effect == null) return;
            // Loading runs outside the lock, so loadEffect never waits for it.
            effect.soundId = EffectLoad(effect.path);
        }
    }

    /**
     * Nothing to do here, because playEffect reads AudioEngine.effectVolume on each call.
     */
    @Override
    public final void setEffectVolume(int volume) {
    }

    @Override
    public final void setMusicVolume(int volume) {
        if (currentMusic != null) MusicVolume(volume);
    }

    @Override
    public final void stopEffect(SoundEffect effect) {
        int streamId = effect.streamId;
        if (streamId != 0) {
            effect.streamId = 0;
            EffectStop(streamId);
        }
    }

    @Override
    public final void stopMusic(MusicTrack track) {
        if (currentMusic != track) return;
        currentMusic = null;
        MusicStop();
    }

    @Override
    public final void update() {
        // A nonzero MusicUpdate result dispatches event 1 on the current track, on the calling
        // thread.
        if (MusicUpdate() != 0 && currentMusic != null) currentMusic.dispatchEvent(1, null);
    }
}
