/*
 * Wraps a GL texture name held in a TextureHandle. The constructor maps a phantom reference of the
 * Texture, queued on Platform.referenceQueue, to that handle in Platform.cleanupMap. bind uses
 * unit 1; unbind clears the binding and reactivates unit 0. The hash is the texture name.
 */
package mojo;

import android.opengl.GLES20;

import java.lang.ref.PhantomReference;

public final class Texture
{
	public Texture()
	{
		PhantomReference cleanup = new PhantomReference( this, Platform.referenceQueue );
		Platform.cleanupMap.put( cleanup, handle );

		wrapS = GLES20.GL_CLAMP_TO_EDGE;
		wrapT = GLES20.GL_CLAMP_TO_EDGE;
	}

	@Override
	public final int hashCode()
	{
		return handle.textureId;
	}

	public final void bind()
	{
		GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, handle.textureId );
	}

	public static void unbind()
	{
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
	}

	public int wrapS;
	public int wrapT;
	public int width;
	public int height;
	public final TextureHandle handle = new TextureHandle();
}
