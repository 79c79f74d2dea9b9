/*
 * Scene node that draws one part of a display item, picked by offsetX, under the node's own
 * transform.
 */
package game;

import graphics.DisplayItem;

public final class GaugeView extends SceneNode {
    public ShortArrayPacket model;
    public int offsetX;
    public int offsetY;
    public DisplayItem view;

    @Override
    public final void draw() {
        this.view.drawPart(this.offsetX, this.transform);
    }
}
