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
    /**
     * Prototype used by createNew to obtain pooled copies.
     */
    public static PulseAnimation INSTANCE = new PulseAnimation();
    public int span = 1;

    @Override
    public final void render(DataReader dataReader) {
        super.render(dataReader);
        this.frames = DisplayItem.displayPool[dataReader.readIndex()];
    }

    @Override
    public final void init(PooledObject poolable) {
        // Counters and span are zeroed, so configure or restart must run before advance, which
        // divides by span.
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
        // cycle stops at limit. With base 10 and span 4, forward play shows 10,11,12,13,10.
        // Reversed play (base 14, XOR -1) shows 13,12,11,10.
        int frame = Math.min(++this.cycle, this.limit);
        this.currentFrame = this.baseFrame + ((frame % this.span) ^ this.direction);
    }

    public final boolean hasMore() {
        return this.cycle < this.limit;
    }

    public final void restart(boolean z) {
        DisplayItem displayItem = this.frames;
        configure(displayItem.shapeOffset, z, displayItem.colorOffset, displayItem.frameCount);
    }

    public final void configure(int i, boolean z, int i2, int i3) {
        // span counts frames i..i2 inclusive. limit is the last cycle, so 2 repeats of 4 frames
        // gives 7. A count of 0 or less loops forever.
        int i4 = (i2 - i) + 1;
        int i5 = Integer.MAX_VALUE;
        if (i3 > 0) {
            i5 = (i3 * i4) - 1;
        }
        this.baseFrame = i;
        this.limit = i5;
        this.span = i4;
        this.direction = 0;
        // Reversed playback: XOR with -1 counts down from the last frame
        if (z) {
            this.direction = -1;
            this.baseFrame = i2 + 1;
        }
        // Starts at -1 so the first advance shows cycle 0.
        this.cycle = -1;
        this.currentFrame = this.baseFrame;
    }
}
