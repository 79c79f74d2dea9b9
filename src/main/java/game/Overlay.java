package game;

import mojo.PooledObject;

/**
 * Data type 20. Nothing reads its content, and its data holds none.
 */
public final class Overlay extends PooledObject {
}
