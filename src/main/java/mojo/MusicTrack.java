package mojo;

import audio.AudioEngine;

public final class MusicTrack extends AudioResource {
    public String path;

    public MusicTrack(String path) {
        this.path = path;
    }

    @Override
    public final void play() {
        AudioEngine.engine.playMusic(this);
    }

    @Override
    public final void stop() {
        AudioEngine.engine.stopMusic(this);
    }
}
