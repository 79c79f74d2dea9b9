package app.cloud;

import mojo.PooledObject;

/**
 * Data type 11. Nothing reads its content, and its data holds none.
 */
public final class CloudResponse extends PooledObject {
}
