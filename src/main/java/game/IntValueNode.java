package game;

import mojo.DataReader;

/*
 * Literal integer node. update() is a no-op; the value is read once and
 * isDone() reports whether it is non-zero.
 */
public final class IntValueNode extends Phase {

    public int value;

    public IntValueNode() {
    }

    @Override
    public final void render(DataReader in) {
        value = in.readInt();
    }

    @Override
    public final boolean isDone() {
        // A literal 0 is never done; getStage still returns the raw value, negatives included.
        return value != 0;
    }

    @Override
    public final int getStage() {
        return value;
    }

    @Override
    public final void update() {
    }
}
