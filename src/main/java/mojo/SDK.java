/*
 * Base for the version-specific calls: subclasses supply only the locale language, and the
 * defaults here create the render helper, set immersive fullscreen and build audio objects.
 * instance holds the chosen subclass for the rest of the program.
 */
package mojo;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.Display;
import android.view.View;
import android.view.Window;

/**
 * Calls that depend on the Android version. GameActivity loads SDK21 or SDK24 by name.
 */
public abstract class SDK {
    public static int apiLevel;
    public static SDK instance;

    public void initDisplay(Display display, Window window) {
    }

    public RenderThread createHelper(GameActivity activity) {
        return new RenderThread(activity);
    }

    /**
     * Hides the status and navigation bars; they come back on a swipe and hide again.
     */
    public void setFullscreen(GameSurfaceView view, boolean initial) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public abstract String getLocaleLanguage();

    public SoundPool createSoundPool() {
        // Allows 7 simultaneous streams on TV and 14 elsewhere.
        return new SoundPool.Builder().setMaxStreams(GameActivity.isTv ? 7 : 14).setAudioAttributes(gameAudio()).build();
    }

    public MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(gameAudio());
        return player;
    }

    private static AudioAttributes gameAudio() {
        // Pools and players both use this game-usage, music-content attribute set, so all sound is
        // routed the same way.
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }
}
