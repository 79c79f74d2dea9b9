/*
 * Mutable state of one track, with position, velocity, target velocity and goal in 16.16 fixed
 * point.
 */
package game;

public final class Track {
    public int goal;
    public int timeLeft;
    public int target;
    public int position;
    public int velocity;
    public int[] samples = new int[6];
}
