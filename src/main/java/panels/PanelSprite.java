package panels;

import mojo.PooledObject;

/**
 * Data type 8. Nothing reads its content, and its data holds none.
 */
public final class PanelSprite extends PooledObject {
}
