/*
 * Sets a Renderer with no flags as both pending and bound state, then flushes once with an index
 * buffer set and once with it unset. There are no assertions: the test passes when neither flush
 * throws.
 */
package mojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Render state kept by GlRenderer between draws (GL itself is a no-op here). */
@RunWith(RobolectricTestRunner.class)
public class GlRendererTest {
    @Test
    public void drawingAfterTheIndexBufferIsUnsetFlushes() {
        Renderer state = new Renderer();
        state.stateFlags = 0; // no program or vertex buffer to upload
        GlRenderer.pendingState = GlRenderer.boundState = state;
        GlRenderer.setIndexBuffer(new VertexBuffer());
        GlRenderer.flush();
        GlRenderer.setIndexBuffer(null);
        GlRenderer.flush();
    }
}
