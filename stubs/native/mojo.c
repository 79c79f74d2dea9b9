/*
 * Stand-in for the native library "mojo" (System.loadLibrary("mojo") in mojo.GameActivity):
 * the sound device behind mojo.SoundEngineSL. It opens no audio output and plays nothing.
 * startup answers 0 so the game keeps SoundEngineSL (a silent device) instead of falling back to
 * MediaSoundEngine, whose MediaPlayer/SoundPool have no device on the host either.
 * Effects load and play as ids; a non-looping music track, having nothing to play, ends at once.
 */
#include <jni.h>

static jint lastSoundId;
static jint lastStreamId;
static jint musicEnded;

JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_EffectLoad(JNIEnv *env, jclass cls, jstring path) {
    return path == NULL ? 0 : ++lastSoundId;
}

JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_EffectPlay(JNIEnv *env, jclass cls, jint soundId, jboolean looping, jint volume, jint rate) {
    return ++lastStreamId;
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_EffectStop(JNIEnv *env, jclass cls, jint streamId) {
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicPlay(JNIEnv *env, jclass cls, jstring path, jint volume, jboolean looping) {
    musicEnded = !looping;
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicStop(JNIEnv *env, jclass cls) {
    musicEnded = 0;
}

JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_MusicUpdate(JNIEnv *env, jclass cls) {
    jint ended = musicEnded;
    musicEnded = 0;
    return ended;
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_MusicVolume(JNIEnv *env, jclass cls, jint volume) {
}

JNIEXPORT jint JNICALL Java_mojo_SoundEngineSL_startup(JNIEnv *env, jclass cls, jobject assets, jstring rootPath, jint maxEffects, jboolean enableMidi) {
    return 0;
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_pause(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_resume(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_mojo_SoundEngineSL_shutdown(JNIEnv *env, jobject self) {
}
