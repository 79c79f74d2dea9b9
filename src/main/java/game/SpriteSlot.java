/*
 * Plain holder tying a scene node to a curve sampler, with frame, repeat and elapsed counters.
 */
package game;

import app.geometry.CurveSampler;

public final class SpriteSlot {
    public int elapsed;
    public int frame;
    public int repeat;
    public static final int[] scratchBuffer = new int[4];
    public CurveSampler animation;
    public SceneNode widget;
}
