/*
 * Builds a rectangular frame of a given width and height, four pixels thick, as four quads of four
 * vertices each, and uploads it to a vertex buffer. The vertices go into a static GeometryData
 * shared by every instance and are then copied into the instance's own buffer, so the shared data
 * holds only the most recently built frame.
 */
package app.core;

import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.VertexBuffer;

/**
 * Border frame mesh of a given size.
 */
public final class BorderMesh
{
  public int width;
  public int height;
  public int borderSize;
  public VertexBuffer mesh;
  public static GeometryData sharedGeometry;

  public BorderMesh( int width, int height )
  {
    if( this.width != width || this.height != height || borderSize != 4 )
    {
      this.width = width;
      this.height = height;
      borderSize = 4;

      // Build the border geometry for the given size
      int xl = 0;
      // For width 100 and height 50 the inner edges fall at xm 4, xn 96, ym 4 and yn 46.
      int xr = xl + width;
      int xm = xl + borderSize;
      int xn = xr - borderSize;
      int yt = 0;
      int yb = yt + height;
      int ym = yt + borderSize;
      int yn = yb - borderSize;

      if( sharedGeometry == null )
      {
        sharedGeometry = new GeometryData();
        sharedGeometry.init( 16, 2 );
      }

      // Outer top edge
      sharedGeometry.setVertex( xl, yt, 0 );
      sharedGeometry.setVertex( xl, ym, 1 );
      // The top strip spans the full width and covers both top corners. The right and bottom
      // strips each take one lower corner, and the left strip fills only the middle, so the quads
      // do not overlap.
      sharedGeometry.setVertex( xr, yt, 2 );
      sharedGeometry.setVertex( xr, ym, 3 );

      // Outer right edge
      sharedGeometry.setVertex( xr, ym, 4 );
      sharedGeometry.setVertex( xn, ym, 5 );
      sharedGeometry.setVertex( xr, yb, 6 );
      sharedGeometry.setVertex( xn, yb, 7 );

      // Outer bottom edge
      sharedGeometry.setVertex( xn, yb, 8 );
      sharedGeometry.setVertex( xn, yn, 9 );
      sharedGeometry.setVertex( xl, yb, 10 );
      sharedGeometry.setVertex( xl, yn, 11 );

      // Outer left edge
      sharedGeometry.setVertex( xl, yn, 12 );
      sharedGeometry.setVertex( xm, yn, 13 );
      sharedGeometry.setVertex( xl, ym, 14 );
      sharedGeometry.setVertex( xm, ym, 15 );

      if( mesh == null )
      {
        mesh = GlRenderer.createBuffer( 16, 2 );
      }

      mesh.upload( sharedGeometry, 0, 0, 16 );
    }
  }
}
