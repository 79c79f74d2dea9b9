/*
 * A pooled battle effect that wraps one PulseAnimation and registers itself as a collider.
 * obtainFromPool reuses a free instance or allocates one. It then sets the animation's frame
 * source, layer 7, scale 1.0, rotation and position, and adds the sprite to BattleScreen. onStart
 * puts the animation on its layer. Each onResume advances the animation and removes the collider
 * once hasMore reports false.
 */
package game;

import graphics.DisplayItem;
import mojo.DataReader;
import mojo.PooledObject;

public final class PoolableSprite extends UnitBase {
    public static PoolableSprite instancePool = new PoolableSprite();
    public PulseAnimation shape = new PulseAnimation();

    @Override
    public final void init(PooledObject pooledObject) {
        this.copyFrom((PoolableSprite) pooledObject);
    }

	@Override
    public final PooledObject allocate() {
        return new PoolableSprite();
    }

    @Override
    public final void render(DataReader reader) {
        int index = reader.readIndex();
        DisplayItem displayItem = DisplayItem.displayPool[index];
        PulseAnimation pulseAnimation = this.shape;
        // render swaps in the frame source read from the stream and sets blend mode 1, leaving the
        // position and layer unchanged.
        pulseAnimation.frames = displayItem;
        pulseAnimation.blendMode = 1;
    }

    @Override
    public final void onStart() {
        BattleScreen.addSprite(this.shape, this.shape.layer);
    }

	@Override
    public final void onStop() {
    }

	@Override
    public final void onResume() {
        this.shape.advance();
        if (!this.shape.hasMore()) {
            BattleScreen.instance.removeCollider(this);
        }
    }

    @Override
    public final void onBounds(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        PulseAnimation pulseAnimation = this.shape;
        // Keeps the position proportional to the screen: x 100 becomes 200 when the width grows
        // from 800 to 1600. The long math avoids overflow, and an old size of zero would divide by
        // zero.
        pulseAnimation.setPosition((int) ((long) pulseAnimation.x * (long) newWidth / (long) oldWidth), (int) ((long) this.shape.y * (long) newHeight / (long) oldHeight));
    }

    public static PoolableSprite obtainFromPool(int frameIndex, int x, int y, int rotation) {
        PoolableSprite poolableSprite = instancePool;
        // Free instances are chained through nextFree from instancePool, and the head is popped.
        // The taken object's nextFree is then pointed back at instancePool.
        PooledObject pooledObject = poolableSprite.nextFree;
        if (pooledObject != null) {
            PooledObject pooledObject2 = poolableSprite.nextFree;
            poolableSprite.nextFree = pooledObject2.nextFree;
        } else {
            pooledObject = poolableSprite.allocate();
        }
        pooledObject.nextFree = poolableSprite;
        poolableSprite = (PoolableSprite) pooledObject;
        poolableSprite.setup(frameIndex, x, y, 7, rotation);
        BattleScreen.instance.addCollider(poolableSprite);
        return poolableSprite;
    }

    public final void setup(int frameIndex, int x, int y, int layer, int rotation) {
        DisplayItem displayItem = DisplayItem.displayPool[frameIndex];
        PulseAnimation pulseAnimation = this.shape;
        pulseAnimation.frames = displayItem;
        this.shape.layer = 7;
        // 65536 is 1.0 in 16.16 fixed point, so the scale is reset to identity.
        this.shape.setScale(65536, 65536);
        this.shape.setRotation(rotation);
        this.shape.setPosition(x, y);
        this.shape.blendMode = 1;
        this.shape.restart(false);
    }
}
