/*
 * Deletes the GL buffer named by bufferId once, then zeroes it so later runs do nothing.
 */
package mojo;

import android.opengl.GLES20;

public final class BufferHandle extends Task
{
	@Override
	public final void execute()
	{
		if( bufferId != 0 )
		{
			GlRenderer.scratchInts[ 0 ] = bufferId;
			GLES20.glDeleteBuffers( 1, GlRenderer.scratchInts, 0 );
			bufferId = 0;
		}
	}

	public int bufferId;
}
