package game;

import mojo.PooledObject;

/**
 * Data type 80. Nothing reads its content, and its data holds none.
 */
public final class SequenceTable extends PooledObject {
}
