/*
 * Draws prebuilt triangles from indexBuffer and vertices in flat dark grey with no texture, under
 * a transform that places the batch and stretches it horizontally.
 */
package app.core;

import app.geometry.Matrix2F;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.VertexBuffer;

public final class QuadBatch
{
  public int builtHeight, triangleCount;
  public VertexBuffer indexBuffer;
  public VertexBuffer vertices;
  public GeometryData baseGeometry;
  public GeometryData overlayGeometry;

  public static final Matrix2F TRANSFORM = new Matrix2F();

  /** Draws the batch at (x, y), stretched horizontally by scaleX. */
  public final void draw( int x, int y, int scaleX )
  {
    // TRANSFORM is static and shared by every batch, so each draw sets all of its fields rather
    // than relying on what an earlier draw left.
    TRANSFORM.scaleX = scaleX;
    TRANSFORM.skewX = 0.0f;
    TRANSFORM.skewY = 0.0f;
    TRANSFORM.scaleY = 1.0f;
    TRANSFORM.translateX = x;
    TRANSFORM.translateY = y;
    GlRenderer.setColor( 0x111111 );
    GlRenderer.setTexture( null );
    GlRenderer.setTransform2D( TRANSFORM );
    GlRenderer.setIndexBuffer( indexBuffer );
    GlRenderer.setVertexBuffer( vertices, 0 );
    GlRenderer.drawTriangles( triangleCount * 3 );
  }
}
