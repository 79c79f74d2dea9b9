/*
 * Base for playable audio: a looping flag plus abstract play and stop.
 */
package mojo;

public abstract class AudioResource extends EventDispatcher {
    public boolean looping;

    public abstract void play();

    public abstract void stop();
}
