/*
 * An abstract audio back end reached through the static instance; the volumes are kept as static
 * percents beside it, and every operation is left to the subclass.
 */
package audio;

import mojo.MusicTrack;
import mojo.SoundEffect;

public abstract class AudioEngine {
    public static AudioEngine instance;
    /** Volumes in percent, 0..100. */
    public static int musicVolume = 100;
    /**
     * Both volumes start at full, 100.
     */
    public static int effectVolume = 100;

    public abstract void loadEffect(SoundEffect effect);

    public abstract void playEffect(SoundEffect effect);

    public abstract void stopEffect(SoundEffect effect);

    public abstract void playMusic(MusicTrack track);

    public abstract void stopMusic(MusicTrack track);

    public abstract void setEffectVolume(int percent);

    public abstract void setMusicVolume(int percent);

    public abstract void pause();

    public abstract void resume();

    public abstract void shutdown();

    public abstract void update();
}
