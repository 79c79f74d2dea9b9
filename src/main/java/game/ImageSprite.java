/*
 * Adds an image id to a scene node's data, read after the base node's fields.
 */
package game;

import mojo.DataReader;

/**
 * Data type 75: a scene node naming a stand-alone image by its id (the campaign map image).
 */
public final class ImageSprite extends SceneNode {
    public int imageId;

    @Override
    public final void render(DataReader reader) {
        // The base fields come first in the stream, so super.render must run before the id is
        // read.
        super.render(reader);
        this.imageId = reader.readIndex();
    }
}
