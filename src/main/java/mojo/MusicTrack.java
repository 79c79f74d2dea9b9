/*
 * A music asset path whose play and stop pass the track to AudioEngine.instance, which keeps the
 * playback state.
 */
package mojo;

import audio.AudioEngine;

public final class MusicTrack extends AudioResource {
    public String path;

    public MusicTrack(String path) {
        this.path = path;
    }

    @Override
    public final void play() {
        AudioEngine.instance.playMusic(this);
    }

    @Override
    public final void stop() {
        AudioEngine.instance.stopMusic(this);
    }
}
