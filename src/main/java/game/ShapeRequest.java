/*
 * Plain holder for a sprite or text builder with visibility, offset and layer.
 */
package game;

import mojo.SpriteItem;
import app.text.layout.TextBuilder;

public final class ShapeRequest {
   public SpriteItem drawable;
   public TextBuilder texture;
   public boolean visible;
   public int offsetX, offsetY;
   public int layer;
}
