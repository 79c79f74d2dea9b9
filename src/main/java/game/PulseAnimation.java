/*
 * Pooled scene node that steps through a range of frames of one display item, forward or backward,
 * a set number of times. configure, or restart, which takes the range and count from the display
 * item, must run before advance, since init leaves span at 0 and advance divides by it. Each
 * advance moves cycle on by one and recomputes currentFrame. draw renders that frame when visible,
 * and hasMore tells whether the last cycle has been reached.
 */
package game;

import graphics.DisplayItem;
import mojo.DataReader;
import mojo.PooledObject;

public final class PulseAnimation extends SceneNode {
    public int baseFrame;
    public int currentFrame;
    public int cycle;
    public int direction;
    public DisplayItem frames;
    public int limit;
    public static PulseAnimation INSTANCE = new PulseAnimation();
    public int span = 1;

    @Override
    public final void render(DataReader dataReader) {
        super.render(dataReader);
        // The frame source is looked up in the shared display pool by the index that follows the
        // base node data.
        this.frames = DisplayItem.displayPool[dataReader.readIndex()];
    }

    @Override
    public final void init(PooledObject poolable) {
        PulseAnimation pulseAnimation = (PulseAnimation) poolable;
        this.frames = pulseAnimation.frames;
        this.direction = 0;
        this.cycle = 0;
        this.currentFrame = 0;
        this.limit = 0;
        this.span = 0;
        this.baseFrame = 0;
        copyFrom(pulseAnimation);
    }

    @Override
    public final PooledObject createNew() {
        // Returns the result of PooledObject.obtain, given the static INSTANCE and this node as
        // the source that init copies from.
        return PooledObject.obtain(INSTANCE, this);
    }

    @Override
    public final PooledObject allocate() {
        return new PulseAnimation();
    }

    @Override
    public final void draw() {
        if (this.visible) {
            this.frames.drawPart(this.currentFrame, this.transform);
        }
    }

    public final void advance() {
        // Clamping at limit holds the final frame once the run ends: with 4 frames and limit 7,
        // cycle 9 still shows offset 3.
        int frame = Math.min(++this.cycle, this.limit);
        this.currentFrame = this.baseFrame + ((frame % this.span) ^ this.direction);
    }

    public final boolean hasMore() {
        return this.cycle < this.limit;
    }

    public final void restart(boolean reverse) {
        DisplayItem displayItem = this.frames;
        configure(displayItem.shapeOffset, reverse, displayItem.colorOffset, displayItem.frameCount);
    }

    public final void configure(int firstFrame, boolean reverse, int lastFrame, int repeats) {
        // span counts frames firstFrame..lastFrame inclusive. limit is the last cycle, so 2 repeats
        // of 4 frames gives 7. A count of 0 or less loops forever.
        int span = (lastFrame - firstFrame) + 1;
        int limit = Integer.MAX_VALUE;
        if (repeats > 0) {
            limit = (repeats * span) - 1;
        }
        this.baseFrame = firstFrame;
        this.limit = limit;
        this.span = span;
        this.direction = 0;
        // Reversed playback: XOR with -1 counts down from the last frame
        if (reverse) {
            this.direction = -1;
            this.baseFrame = lastFrame + 1;
        }
        // cycle starts at -1 so the first advance shows offset 0.
        this.cycle = -1;
        this.currentFrame = this.baseFrame;
    }
}
