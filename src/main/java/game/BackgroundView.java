/*
 * Fills the whole screen, from the origin to Game.width by Game.height, with this node's tint.
 */
package game;

import mojo.Game;
import mojo.GlPrimitives;

public final class BackgroundView extends SceneNode {
    @Override
    public final void draw() {
        GlPrimitives.drawQuad(this.tint, 0.0F, 0.0F, Game.width, Game.height);
    }
}
