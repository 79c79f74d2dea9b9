/*
 * Pooled scene node: allocate makes a fresh instance, createNew obtains one from the pool using
 * the shared instance, and init copies another node's state into this one.
 */
package game;

import graphics.RenderConstants;
import mojo.DataReader;
import mojo.PooledObject;

public final class Splash extends SceneNode {

    /**
     * Template that createNew hands to PooledObject.obtain.
     */
    public static Splash instance = new Splash();

    @Override
    public final PooledObject allocate() {
        return new Splash();
    }

    @Override
    public final PooledObject createNew() {
        return PooledObject.obtain(instance, this);
    }

    @Override
    public final void init(PooledObject obj) {
        Splash other = (Splash) obj;
        copyFrom(other);
    }

    @Override
    public final void render(DataReader src) {
        super.render(src);
        src.readIndex();
        int state = RenderConstants.ZERO;
        // Always fails with a NullPointerException.
        throw null;
    }

    @Override
    public final void draw() {
        if (visible) {
            throw null;
        }
    }
}
