/*
 * An effect asset whose constructor queues its load at once. soundId stays 0 until the engine
 * assigns one, and streamId holds the last stream started, or 0 after stopEffect.
 */
package mojo;

import audio.AudioEngine;

public final class SoundEffect extends AudioResource {
    public String path;
    public int soundId;
    public int streamId;

    public SoundEffect(String path) {
        this.path = path;
        AudioEngine.instance.loadEffect(this);
    }

    @Override
    public final void play() {
        AudioEngine.instance.playEffect(this);
    }

    @Override
    public final void stop() {
        AudioEngine.instance.stopEffect(this);
    }
}
