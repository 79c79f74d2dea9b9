/*
 * Builds the rounded end-cap geometry for the press highlight and uploads it, rebuilding whenever
 * size changes. run lays out two quarter circles of radius size / 3: one swept from the top edge
 * to the right side around a centre near the top, and one from the right side to the bottom around
 * a centre near the bottom. These are stored as 40 positions plus 114 indices forming 38
 * triangles. The GeometryData objects and GL buffers are created on the first run and overwritten
 * on later runs. builtHeight is written last so the drawing side sees the new height only once
 * both uploads are done.
 */
package widgets;

import app.core.QuadBatch;
import mojo.Base;
import mojo.GeometryData;
import mojo.GlRenderer;

/**
 * Builds the rounded end caps of the press highlight for the current {@link #size}.
 */
public final class HighlightCaps extends Base {
    /**
     * Bar height the caps are built for. drawPressHighlight compares it with shapes.builtHeight and queues
     * run() on change.
     */
    public int size;
    public final QuadBatch shapes = new QuadBatch();

    @Override
    public final void run() {
        QuadBatch shapes = this.shapes;
        // size is read once so the geometry and builtHeight always use the same value.
        int height = this.size;
        // Height 30 gives radius 10, with centres at y 10 and 20.
        int radius = height / 3;
        float x1 = 0;
        float y1 = 0;
        if (shapes.overlayGeometry == null) {
            shapes.overlayGeometry = new GeometryData();
            // Layout 2 carries positions only, so setVertex is all that is needed.
            shapes.overlayGeometry.init(40, 2);
        }
        GeometryData buffer = shapes.overlayGeometry;
        float centerOuter = y1 + (radius);
        float centerInner = y1 + (height - radius);
        // Vertices 0 and 20 are the centres. Arcs fill 1 to 19 and 21 to 39: 18 steps plus one
        // closing vertex each, 40 in all.
        buffer.setVertex(x1, centerOuter, 0);
        buffer.setVertex((x1), centerInner, 19 + 1);
        int vertex = 0 + 1, outer = 0 + 19 + 1 + 1;
        // quarter circles around both centres, in steps of 5 degrees
        for (int ang = 0; ang < 90; ang += 5) {
            // Converts degrees to radians.
            double rads = ang / 180f * 3.1415927f;
            float cos = (float) Math.cos(rads) * radius;
            float sin = (float) Math.sin(rads) * radius;
            // Around the top centre the points run from (0, centre − r) at 0° towards the right
            // side; around the bottom centre they run from (r, centre) downwards. For height 30
            // this gives vertices 1 = (0, 0) and 21 = (10, 20).
            buffer.setVertex((x1 + sin), -cos + centerOuter, vertex++);
            buffer.setVertex((x1 + cos), +sin + centerInner, outer++);
        }
        // The closing vertices land exactly at 90°: for height 30, vertex 19 = (10, 10) and vertex
        // 39 = (0, 30), so the cap spans x 0 to 10 and y 0 to 30.
        buffer.setVertex(x1 + radius, centerOuter, vertex++);
        buffer.setVertex(x1, (centerInner + radius), outer++);

        if (shapes.vertices == null) {
            shapes.vertices = GlRenderer.createBuffer(40, 2);
        }
        shapes.vertices.upload(buffer, 0, 0, 40);

        if (shapes.baseGeometry == null) {
            shapes.baseGeometry = new GeometryData();
            // Layout 0 marks this as a u16 index buffer.
            shapes.baseGeometry.init(114, 0);
        }
        buffer = shapes.baseGeometry;
        int vertex1 = 0, vertex2 = 0 + 1;
        // fan around the first centre
        for (int i = 0; i < 18; i++) {
            // Three indices per triangle. The counts are 18 + 2 + 18 = 38 triangles, which is 114
            // indices.
            buffer.addIndex(vertex1, 0, vertex2 + 0, vertex2 + 1);
            vertex1 += 3;
            vertex2 += 1;
        }

        // two triangles joining both centres
        buffer.addIndex(vertex1, 0, 20, 19);
        vertex1 += 3;
        buffer.addIndex(vertex1, 20, 19, 21);
        vertex1 += 3;
        // fan around the second centre
        vertex2 = 0 + 20 + 1;
        for (int i = 0; i < 18; i++) {
            // Triangles (20, k, k+1) for k from 21 to 38 cover the arc vertices 21 to 39.
            buffer.addIndex(vertex1, 0 + 20, vertex2 + 0, vertex2 + 1);
            vertex1 += 3;
            vertex2 += 1;
        }

        if (shapes.indexBuffer == null) {
            shapes.indexBuffer = GlRenderer.createBuffer(114, 0);
        }
        shapes.indexBuffer.upload(buffer, 0, 0, 114);

        // Records the height built for, so drawPressHighlight stops requesting a rebuild.
        shapes.builtHeight = height;
        // Always 38, matching the 114 indices written above.
        shapes.triangleCount = 38;
    }


}
