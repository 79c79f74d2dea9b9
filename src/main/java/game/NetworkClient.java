package game;

import mojo.PooledObject;

/**
 * Data type 19. Nothing reads its content, and its data holds none.
 */
public final class NetworkClient extends PooledObject {
}
