package game;

import app.logging.ParcelCodec;
import app.geometry.FixedAffine2;
import mojo.DataReader;
import mojo.Game;
import mojo.PooledObject;

/**
 * Base animation widget with a 2D affine transform matrix.
 *
 * <p>Each widget maintains:
 * - A cached cos/sin pair for rotation (avoids recomputing trig every frame)
 * - A FixedAffine2 built from position, rotation and scale
 *
 * <p>Subclasses override draw() and load() to provide their rendering logic.
 * The base render() method deserializes transform properties from DataReader.</p>
 */
public class SceneNode extends PooledObject {

	/**
	 * Rotation and scale are 16.16 fixed point; 1 << 16 is 1.0, so a new node has no rotation and
	 * unit scale.
	 */
	public int cosAngle = 1 << 16;
	public int sinAngle = 0;
	public int x, y;
	public FixedAffine2 transform = new FixedAffine2();
	public int scaleX = 1 << 16;
	public int scaleY = 1 << 16;
	public int layer;
	public int blendMode;
	public int tint = -1;
	public boolean visible = true;
	public SceneNode parent;

	public void draw() {
	}

	public void load() {
	}

	@Override
	public void render(DataReader z) {
		// Flag bits: 1 scaleX, 2 scaleY, 4 rotation, 8 tint, 16 layer. Position is always read
		// between rotation and tint, and this order is the data format.
		int flags = z.readBits(5);
		if ((flags & 1) != 0) scaleX = z.readInt();
		if ((flags & 2) != 0) scaleY = z.readInt();
		if ((flags & 4) != 0) {
			int angle = ParcelCodec.degreesToRadians(z.readInt());
			// 102944 is pi/2 in 16.16 fixed point
			cosAngle = ParcelCodec.sinFixed(102944 - angle);
			// This pair is computed the same way as in setRotation; keep the two in step.
			sinAngle = ParcelCodec.sinFixed(angle);
		}
		this.x = z.readInt();
		this.y = z.readInt();
		if ((flags & 8) != 0) tint = z.readInt();
		// The byte cast sign-extends, so layer ranges from -128 to 127.
		if ((flags & 16) != 0) layer = (byte)z.readByte();
		transform.translateX = this.x;
		transform.translateY = this.y;
		transform.setRotation(cosAngle, sinAngle, scaleX, scaleY);
	}

	public final void setRotation(int angle) {
		cosAngle = ParcelCodec.sinFixed(102944 - angle);
		sinAngle = ParcelCodec.sinFixed(angle);
		transform.setRotation(cosAngle, sinAngle, scaleX, scaleY);
	}

	public final void setScale(int sx, int sy) {
		scaleX = sx;
		scaleY = sy;
		transform.setRotation(cosAngle, sinAngle, scaleX, scaleY);
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		transform.translateX = x;
		transform.translateY = y;
	}

	/**
	 * parent is not copied, and the transform is rebuilt rather than shared.
	 */
	public final void copyFrom(SceneNode other) {
		scaleX = other.scaleX;
		scaleY = other.scaleY;
		cosAngle = other.cosAngle;
		sinAngle = other.sinAngle;
		x = other.x;
		y = other.y;
		layer = other.layer;
		tint = other.tint;
		blendMode = other.blendMode;
		visible = other.visible;
		transform.translateX = this.x;
		transform.translateY = this.y;
		transform.setRotation(cosAngle, sinAngle, scaleX, scaleY);
	}

	/**
	 * Scales position when resizing the rendering area.
	 * Ensures widgets stay proportionally positioned when window size changes.
	 *
	 * @param oldW original width
	 * @param oldH original height
	 */
	public void resize(int oldW, int oldH) {
		// The 64-bit multiply avoids overflow, and old sizes must be nonzero, e.g. x 512 going
		// from 1024 to 1280 wide gives 640.
		x = (int)((long)x * Game.width / oldW);
		y = (int)((long)y * Game.height / oldH);
		transform.translateX = x;
		transform.translateY = y;
	}

}
