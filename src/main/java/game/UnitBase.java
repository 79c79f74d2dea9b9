/*
 * Base for pooled units: a set of gameplay fields and empty lifecycle hooks that subclasses
 * override. ListItem, for one, uses hitPoints, armor, delay and facing as a bounding box.
 */
package game;

import mojo.PooledObject;

public class UnitBase extends PooledObject {
    public int armor;
    public int cooldown;
    public int delay;
    public int facing;
    public int hitPoints;
    /**
     * Collision mask for SpriteIndex; a pair collides when the swapped halves of one mask meet
     * the other.
     */
    public int collisionMask;
    public byte kind;
    public int level;
    public int ticks;
    public int timeLeft;
    public int total;
    public boolean visible;

    /**
     * Copies only kind, visible and level from the source; total, the box fields and timeLeft
     * restart at zero, cooldown, ticks and collisionMask keep their values, and all listeners are
     * dropped.
     */
    public final void copyFrom(UnitBase unitBase) {
        this.kind = unitBase.kind;
        this.visible = unitBase.visible;
        this.level = unitBase.level;
        this.total = 0;
        this.hitPoints = 0;
        this.armor = 0;
        this.delay = 0;
        this.facing = 0;
        this.timeLeft = 0;
        removeAllListeners();
    }

    /**
     * A unit counts as active while timeLeft is non-zero, negative values included.
     */
    public final boolean isActive() {
        return this.timeLeft != 0;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onTick() {
    }

    public void onBounds(int oldWidth, int oldHeight, int newWidth, int newHeight) {
    }
}
