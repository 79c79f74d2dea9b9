/*
 * Describes a GL buffer by name, target, packed attribute layout and per-vertex stride, and
 * uploads GeometryData into it. Like Texture, it maps a phantom reference of itself to its
 * BufferHandle in Platform.cleanupMap.
 */
package mojo;

import android.opengl.GLES20;

import java.lang.ref.PhantomReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class VertexBuffer
{
	/**
	 * Both tables are indexed by a 4-bit type code and give bytes and components per attribute.
	 * For example, code 3 is 12 bytes for 3 components and code 6 is 4 bytes for 2.
	 */
	public final static int[] typeSizes = { 0, 4, 8, 12, 16, 2, 4, 6, 8, 4, 64, 0 };
	public final static int[] componentCounts = { 0, 1, 2, 3, 4, 1, 2, 3, 4, 4, 16, 0 };

	public int glName;
	public final BufferHandle handle = new BufferHandle();
	public int stride;
	public int layout;
	public int target;

	public VertexBuffer()
	{
		PhantomReference cleanup = new PhantomReference( this, Platform.referenceQueue );
		Platform.cleanupMap.put( cleanup, handle );
	}

	/**
	 * Offsets and counts are in stride units: sourceOffset 2, vertexOffset 10 and count 4 at
	 * stride 20 copy 80 bytes from byte 40 to byte 200.
	 */
	public final void upload( GeometryData geometry, int sourceOffset, int vertexOffset, int vertexCount )
	{
		ByteBuffer buffer = GeometryData.Buffer( geometry.pointer, geometry.count * geometry.stride );
		( (Buffer)buffer ).position( sourceOffset * stride );

		GLES20.glBindBuffer( target, glName );
		GLES20.glBufferSubData( target, vertexOffset * stride, vertexCount * stride, buffer );
		
		// An index buffer that is bound has to be bound again
		int mask = RenderState.indexBuffer != null ? ( 1 << 24 ) : 0;
		RenderState.flags |= layout == 0 ? mask : 0;
	}

	@Override
	public final int hashCode()
	{
		return glName;
	}

	public static int getAttributeSize( int layout, int attributeType )
	{
		return typeSizes[ ( layout >> ( 4 * attributeType ) ) & 0xf ];
	}

	/**
	 * Layout 0 means an index buffer of 2-byte entries. Otherwise the stride sums slots 0 to 7, so
	 * slot 0 code 2 and slot 1 code 9 give 8 + 4 = 12.
	 */
	public static int computeStride( int layout )
	{
		int stride = 2;

		if( layout != 0 )
		{
			int offset = getAttributeSize( layout, 0 );
			offset += getAttributeSize( layout, 1 );
			offset += getAttributeSize( layout, 2 );
			offset += getAttributeSize( layout, 3 );
			offset += getAttributeSize( layout, 4 );
			offset += getAttributeSize( layout, 5 );
			offset += getAttributeSize( layout, 6 );

			stride = offset + getAttributeSize( layout, 7 );
		}

		return stride;
	}
}
