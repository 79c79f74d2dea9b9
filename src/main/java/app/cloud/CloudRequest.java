package app.cloud;

import mojo.PooledObject;

/**
 * Data type 10. Nothing reads its content, and its data holds none.
 */
public final class CloudRequest extends PooledObject {
}
