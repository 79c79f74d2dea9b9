/*
 * Static sound helpers that fetch MusicPlayer objects from fixed slots of PooledObject.freePool
 * and start or stop them, with callers passing slot indices. The class also holds shared drawing
 * matrices and an int cache.
 */
package game;

import app.core.IntBuffer;
import app.geometry.FixedAffine2;
import mojo.PooledObject;
import util.ByteArrayUtil;

public final class VoiceManager {
    public static int cursor;
    public static final IntBuffer reelCache = new IntBuffer(64);
    public static final FixedAffine2 drawMatrix = new FixedAffine2();
    public static final FixedAffine2 popupMatrix = new FixedAffine2();

    static {
        new FixedAffine2();
    }

    public static void silence(int i) {
        ((MusicPlayer) PooledObject.freePool[i]).music.stop();
    }

    // Cycles through the four click sounds starting at entry 137
    public static void playNext() {
        int i = cursor;
        cursor = i + 1;
        // Example: with cursor 5 the slot is 5 % 4 + 137 = 138.
        MusicPlayer soundEffect = (MusicPlayer) PooledObject.freePool[((i % 4) + 137)];
        soundEffect.updateMusic();
    }

    public static MusicPlayer playRandom(int i, int i2) {
        // The slot is i plus ByteArrayUtil.nextInt(i2 - 1), so i2 sets how far past i the pick can
        // land.
        MusicPlayer soundEffect = (MusicPlayer) PooledObject.freePool[(ByteArrayUtil.nextInt(i2 - 1) + i)];
        soundEffect.updateMusic();
        return soundEffect;
    }

    public static MusicPlayer play(int i) {
        MusicPlayer soundEffect = (MusicPlayer) PooledObject.freePool[i];
        soundEffect.updateMusic();
        return soundEffect;
    }

    public static void rewind(int i) {
        MusicPlayer soundEffect = (MusicPlayer) PooledObject.freePool[i];
        // Unlike silence, also zeroes lastPosition before stopping.
        soundEffect.lastPosition = 0;
        soundEffect.music.stop();
    }
}
