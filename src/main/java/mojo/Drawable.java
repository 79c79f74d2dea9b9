/*
 * Abstract base for drawable items that loads a transform into the shared RenderState and then
 * calls the subclass's refresh. applyTransform and setMatrix go through
 * GlRenderer.setTransform2DFixed, setTransform fills viewStack from 16.16 fixed values, and
 * setPosition writes only the translation of matrixStack. Each of them sets bit 0 of
 * RenderState.flags, so the next flush uploads the matrix. obtainBuffer keeps one shared index
 * buffer and rebuilds it larger on demand.
 */
package mojo;

import app.geometry.FixedAffine2;
import app.geometry.FixedMatrix4;
import app.geometry.Matrix2F;
import app.geometry.Matrix4F;

public abstract class Drawable extends Base
{
	public static VertexBuffer sharedBuffer;
	public static int bufferCapacity;

	/**
	 * Scratch copy reused by every applyTransform call, so the caller's matrix is never modified.
	 */
	public static final FixedAffine2 tempMatrix = new FixedAffine2();

	static
	{
		new Matrix2F();
	}

	/**
	 * Flag 16 centres horizontally and flag 2 right-aligns; 32 centres vertically and 8
	 * bottom-aligns. A centre flag wins when both are set. Example: width 100 with flag 16 gives
	 * originX -50, which is passed to translate as -50 << 16 in 16.16 fixed point.
	 */
	public final void applyTransform( int dx, int dy, int viewportInsetFlags, FixedAffine2 matrix )
	{
		int originX = 0;
		int originY = 0;

		if( ( viewportInsetFlags & 16 ) != 0 )
		{
			originX -= width >> 1;
		}
		else
		{
			if( ( viewportInsetFlags & 2 ) != 0 )
			{
				originX -= width;
			}
		}

		if( ( viewportInsetFlags & 32) != 0 )
		{
			originY -= height >> 1;
		}
		else
		{
			if( ( viewportInsetFlags & 8 ) != 0 )
			{
				originY -= height;
			}
		}

		tempMatrix.scaleX = matrix.scaleX;
		tempMatrix.skewX = matrix.skewX;
		tempMatrix.translateX = matrix.translateX;
		tempMatrix.skewY = matrix.skewY;
		tempMatrix.scaleY = matrix.scaleY;
		tempMatrix.translateY = matrix.translateY;
		tempMatrix.translate( originX << 16, originY << 16 );
		tempMatrix.translateX += dx << 16;
		tempMatrix.translateY += dy << 16;

		GlRenderer.setTransform2DFixed( tempMatrix );

		refresh();
	}

	public final void setTransform( FixedMatrix4 matrix )
	{
		// Converts 16.16 fixed point to float, so 0x18000 becomes 1.5. Only the first three rows
		// are written; row 3 of viewStack keeps its earlier values.
		final float i = 1.0f / 65536.0f;

		RenderState.flags |= 1;

		Matrix4F transform = RenderState.viewStack;
		transform.m00 = matrix.m00 * i;
		transform.m01 = matrix.m01 * i;
		transform.m02 = matrix.m02 * i;
		transform.m03 = matrix.m03 * i;
		transform.m10 = matrix.m10 * i;
		transform.m11 = matrix.m11 * i;
		transform.m12 = matrix.m12 * i;
		transform.m13 = matrix.m13 * i;
		transform.m20 = matrix.m20 * i;
		transform.m21 = matrix.m21 * i;
		transform.m22 = matrix.m22 * i;
		transform.m23 = matrix.m23 * i;

		RenderState.matrix = transform;
		refresh();
	}

	public final void setMatrix( final FixedAffine2 matrix )
	{
		GlRenderer.setTransform2DFixed( matrix );
		refresh();
	}

	/**
	 * Uses the same alignment flags as applyTransform on float coordinates, halving width with a
	 * shift, so a centred width of 7 moves by 3. Only m03 and m13 of matrixStack are set.
	 */
	public final void setPosition( float dx, float dy, int flags )
	{
		if( ( flags & 16 ) != 0 )
		{
			dx -= width >> 1;
		}
		else if( ( flags & 2 ) != 0 )
		{
			dx -= width;
		}

		if( ( flags & 32 ) != 0 )
		{
			dy -= height >> 1;
		}
		else if( ( flags & 8 ) != 0 )
		{
			dy -= height;
		}

		RenderState.flags |= 1;

		Matrix4F transform = RenderState.matrixStack;
		transform.m03 = dx;
		transform.m13 = dy;

		RenderState.matrix = transform;
		refresh();
	}

	/**
	 * Scales each channel by alpha with rounding: alpha 128 and red 255 give (128 * 255 + 127) /
	 * 255 = 128. The alpha kept is masked with alphaLevels - 1, so 256 keeps it whole.
	 */
	public static int premultiplyColor( int color, int alphaLevels )
	{
		int alpha = color >> 24 & 0xff;
		int r = ( alpha * ( color >> 16 & 0xff ) + 127 ) / 255;
		int g = ( alpha * ( color >> 8 & 0xff ) + 127 ) / 255;
		int b = ( alpha * ( color >> 0 & 0xff ) + 127 ) / 255;
		int a = ( alphaLevels - 1 ) & alpha;

		return ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
	}

	public static VertexBuffer obtainBuffer( int elementCount )
	{
		if( elementCount <= bufferCapacity )
		{
			return sharedBuffer;
		}
		
		// Rebuilds with at least 1024 elements of six indices each, so a request for 2000 makes
		// 12000 indices.
		elementCount = Math.max( elementCount, 1024 );
		int indexCount = elementCount * 6;

		GeometryData geometry = new GeometryData();
		{
			{
				geometry.init( indexCount, 0 );
				geometry.addQuads( indexCount );
			}

			sharedBuffer = GlRenderer.createBuffer( indexCount, 0 );
			sharedBuffer.upload( geometry, 0, 0, indexCount );
		}
		// The CPU-side geometry is released once its indices have been copied into the GL buffer.
		geometry.release();
		
		bufferCapacity = elementCount;
		return sharedBuffer;
	}

	public abstract void refresh();
	
	public int width;
	public int height;
	
	public int getColor()
	{
		return this.color;
	}

	public int getHeight()
	{
		return this.height;
	}

	public int getWidth()
	{
		return this.width;
	}

	public void setColor( int value )
	{
		this.color = value;
	}
	
	/**
	 * Starts at -1 until setColor assigns a value.
	 */
	public int color = -1;
}
