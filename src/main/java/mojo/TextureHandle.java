/*
 * Deletes the GL texture named by textureId once, zeroing it so later runs do nothing.
 */
package mojo;

import android.opengl.GLES20;

public final class TextureHandle extends Task
{
	@Override
	public final void execute()
	{
		if( textureId != 0 )
		{
			GlRenderer.scratchInts[ 0 ] = textureId;
			GLES20.glDeleteTextures( 1, GlRenderer.scratchInts, 0 );
			textureId = 0;
		}
	}

	public int textureId;
}
