/*
 * Wraps GLES 2.0 with a deferred state cache. Setters record the texture, colour, buffers and
 * transforms in RenderState and set dirty bits, and flush, which both draw methods call, applies
 * only the dirty parts. flush moves from boundState to pendingState and picks one of four shader
 * variants from vertex colour and texture presence. It then re-uploads the attribute pointers, the
 * combined projection and model matrix, the colour uniform and the texture. The class also creates
 * buffers and textures, clears the screen and toggles scissoring, using scratchInts for
 * single-name GL calls.
 */
package mojo;

import android.opengl.GLES20;

import app.codec.CodecUtil;
import app.geometry.FixedAffine2;
import app.geometry.Matrix2F;
import app.geometry.Matrix4F;

public final class GlRenderer extends CodecUtil
{
	public static int frameCounter;
	public static String version;
	/**
	 * Last colour given to glClearColor. It starts at 0, which matches GL's default
	 * transparent-black clear colour, so the first clear(0) can skip the call.
	 */
	public static int clearColor;
	/**
	 * Mirrors GL_SCISSOR_TEST, so setScissorEnabled only makes GL calls when the value changes.
	 */
	public static boolean scissorEnabled;

	public final static int[] blendFactors = new int[] 
	{
	    GLES20.GL_ONE,
	    GLES20.GL_ZERO,
	    GLES20.GL_ONE,
	    GLES20.GL_ONE,
	    GLES20.GL_SRC_ALPHA,
	    GLES20.GL_ONE_MINUS_SRC_ALPHA,
	    GLES20.GL_ONE,
	    GLES20.GL_ONE_MINUS_SRC_ALPHA,
	    GLES20.GL_ZERO,
	    GLES20.GL_SRC_COLOR
	};

	/**
	 * pendingState is the Renderer that the next flush makes current; boundState is the one it
	 * last applied.
	 */
	public static Renderer pendingState;
	public static Renderer boundState;
	public static Renderer defaultState;

	public final static Bounds scissorBox = new Bounds();
	/**
	 * One-element array reused for GL calls that take arrays of names; BufferHandle and
	 * TextureHandle also use it.
	 */
	public final static int[] scratchInts = new int[ 1 ];

	// Dirty bits: 22 shader, 24 index buffer, 23 vertex buffer, 0 transform, 1 color, 2 texture
	public static void flush()
	{
		Renderer state = boundState;

		// On a Renderer change, the old shader's attribute arrays are disabled and bit 22 is
		// forced, so the new state chooses its shader from scratch.
		if( state != pendingState )
		{
			ShaderProgram oldProgram = state.shader;

			if( oldProgram != null )
			{
				for( int i = 0; i < oldProgram.attribNames.length; ++i )
				{
					// The low byte of each attribIndices entry picks which attribLocations entry
					// to disable.
					int attributeType = oldProgram.attribIndices[ i ] & ( 256 - 1 );
					GLES20.glDisableVertexAttribArray( oldProgram.attribLocations[ attributeType ] );
				}
			}

			state = pendingState;
			state.shader = null;
			state.stateFlags |= ( 1 << 22 );
			boundState = state;
		}

		// The global RenderState bits and the Renderer's own bits are merged and both cleared, so
		// each dirty bit is acted on once.
		int flags = RenderState.flags | state.stateFlags;
		if( flags != 0 )
		{
			state.stateFlags = 0;
			RenderState.flags = 0;

			if( ( flags & ( 1 << 22 ) ) != 0 )
			{
				// Bit 0 comes from hasVertexColor, which setVertexBuffer sets when layout slot 1 has
				// components, and bit 1 from a bound texture. A textured draw with that slot set
				// uses variant 3.
				int key = state.hasVertexColor ? 1 : 0;
				if( RenderState.texture != null )
				{
					key |= 2;
				}

				ShaderProgram newProgram = state.shaderSlots[ key ];
				ShaderProgram oldProgram = state.shader;
				// When the same program is selected again, its arrays stay enabled and
				// glUseProgram is skipped.
				if( oldProgram != newProgram )
				{
					if( oldProgram != null )
					{
						for( int i = 0; i < oldProgram.attribNames.length; ++i )
						{
							int attributeType = oldProgram.attribIndices[ i ] & ( 256 - 1 );
							GLES20.glDisableVertexAttribArray( oldProgram.attribLocations[ attributeType ] );
						}
					}

					GLES20.glUseProgram( newProgram.programId );

					for( int i = 0; i < newProgram.attribNames.length; ++i )
					{
						int attributeType = newProgram.attribIndices[ i ] & ( 256 - 1 );
						GLES20.glEnableVertexAttribArray( newProgram.attribLocations[ attributeType ] );
					}

					state.shader = newProgram;
				}

				// A new shader needs everything uploaded again
				flags = ( 1 << 25 ) | ( 1 << 23 ) | ( 1 << 7 ) | ( 1 << 2 ) | ( 1 << 1 ) | ( 1 << 0 );
				// Bit 24 is set only with an index buffer present; there is nothing to rebind
				// otherwise.
				if( RenderState.indexBuffer != null )
				{
					flags |= ( 1 << 24 );
				}
			}

			ShaderProgram program;

			if( ( flags & ( 1 << 24 ) ) != 0 )
			{
				VertexBuffer buffer = RenderState.indexBuffer;

				// An unset index buffer unbinds the last one.
				GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer != null ? buffer.glName : 0 );
			}

			if( ( flags & ( 1 << 23 ) ) != 0 )
			{
				program = state.shader;
				VertexBuffer buffer = RenderState.vertexBuffer;
				// A base vertex of 100 at stride 20 starts at byte 2000.
				int baseVertex = RenderState.baseVertex;

				GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, buffer.glName );

				// layout packs one 4-bit type code per attribute slot, with slot i at bits 4i.
				// Each code indexes componentCounts, glTypes and typeSizes, and attributes sit
				// back to back inside each vertex.
				int layout = buffer.layout;
				int stride = buffer.stride;
				int offset = baseVertex * stride;
				int[] typeSizes = VertexBuffer.typeSizes;
				int[] componentCounts = VertexBuffer.componentCounts;
				int[] componentTypes = ShaderProgram.glTypes;

				// Position
				int type = layout >> 0 & 0xf;
				// Position is always given a pointer; its location is not checked for -1.
				GLES20.glVertexAttribPointer( program.attribLocations[ 0 ], componentCounts[ type ], componentTypes[ type ], false, stride, offset );
				offset += typeSizes[ type ];

				// Normalized attributes
				for( int i = 1; i <= 2; ++i )
				{
					type = layout >> i * 4 & 0xf;
					int location = program.attribLocations[ i ];
					if( location != -1 )
					{
						// Slots 1 and 2 are passed as normalized, so GL scales integer components
						// to 0..1. An absent location still advances the offset, keeping later
						// attributes at the right byte.
						GLES20.glVertexAttribPointer( location, componentCounts[ type ], componentTypes[ type ], true, stride, offset );
					}
					offset += typeSizes[ type ];
				}

				// Remaining attributes, up to the first empty one
				for( int i = 3; i <= 6; ++i )
				{
					type = layout >> i * 4 & 0xf;
					int size = componentCounts[ type ];
					// The first type with zero components ends the list, so slots after a gap are
					// never bound.
					if( size == 0 )
					{
						break;
					}
					int location = program.attribLocations[ i ];
					if( location != -1 )
					{
						GLES20.glVertexAttribPointer( location, size, componentTypes[ type ], false, stride, offset );
					}
					offset += typeSizes[ type ];
				}
			}

			if( ( flags & ( 1 << 0 ) ) != 0 )
			{
				program = state.shader;
				float s = RenderState.scale;
				Matrix4F matrix = RenderState.matrix;

				// The first two rows of the model transform are scaled, its last row is taken as ( 0, 0, 0, 1 )
				float m00 = matrix.m00 * s;
				float m01 = matrix.m01 * s;
				float m02 = matrix.m02 * s;
				float m03 = matrix.m03 * s + 0.0f;
				float m10 = matrix.m10 * s;
				float m11 = matrix.m11 * s;
				float m12 = matrix.m12 * s;
				float m13 = s * matrix.m13 + 0.0f;
				float m20 = matrix.m20;
				float m21 = matrix.m21;
				float m22 = matrix.m22;
				float m23 = matrix.m23;

				// The result is projectionStack times the scaled model matrix, with the model's
				// fourth row taken as (0, 0, 0, 1), so the projection's fourth column is added to
				// each translation term.
				Matrix4F matrixStack = RenderState.projectionStack;
				Matrix4F result = RenderState.tempStack;
				result.m00 = matrixStack.m00 * m00 + matrixStack.m01 * m10 + matrixStack.m02 * m20;
				result.m01 = matrixStack.m00 * m01 + matrixStack.m01 * m11 + matrixStack.m02 * m21;
				result.m02 = matrixStack.m00 * m02 + matrixStack.m01 * m12 + matrixStack.m02 * m22;
				result.m03 = matrixStack.m00 * m03 + matrixStack.m01 * m13 + matrixStack.m02 * m23 + matrixStack.m03;
				result.m10 = matrixStack.m10 * m00 + matrixStack.m11 * m10 + matrixStack.m12 * m20;
				result.m11 = matrixStack.m10 * m01 + matrixStack.m11 * m11 + matrixStack.m12 * m21;
				result.m12 = matrixStack.m10 * m02 + matrixStack.m11 * m12 + matrixStack.m12 * m22;
				result.m13 = matrixStack.m10 * m03 + matrixStack.m11 * m13 + matrixStack.m12 * m23 + matrixStack.m13;
				result.m20 = matrixStack.m20 * m00 + matrixStack.m21 * m10 + matrixStack.m22 * m20;
				result.m21 = matrixStack.m20 * m01 + matrixStack.m21 * m11 + matrixStack.m22 * m21;
				result.m22 = matrixStack.m20 * m02 + matrixStack.m21 * m12 + matrixStack.m22 * m22;
				result.m23 = matrixStack.m20 * m03 + matrixStack.m21 * m13 + matrixStack.m22 * m23 + matrixStack.m23;
				result.m30 = matrixStack.m30 * m00 + matrixStack.m31 * m10 + matrixStack.m32 * m20;
				result.m31 = matrixStack.m30 * m01 + matrixStack.m31 * m11 + matrixStack.m32 * m21;
				result.m32 = matrixStack.m30 * m02 + matrixStack.m31 * m12 + matrixStack.m32 * m22;
				result.m33 = matrixStack.m30 * m03 + matrixStack.m31 * m13 + matrixStack.m32 * m23 + matrixStack.m33;

				int uniformLocation = program.uniformLocations[ 0 ];
				if( uniformLocation != -1 )
				{
				    float[] dst = ShaderProgram.matrixBuffer;
				    dst[  0] = result.m00;
				    dst[  1] = result.m01;
				    dst[  2] = result.m02;
				    dst[  3] = result.m03;
				    dst[  4] = result.m10;
				    dst[  5] = result.m11;
				    dst[  6] = result.m12;
				    dst[  7] = result.m13;
				    dst[  8] = result.m20;
				    dst[  9] = result.m21;
				    dst[ 10] = result.m22;
				    dst[ 11] = result.m23;
				    dst[ 12] = result.m30;
				    dst[ 13] = result.m31;
				    dst[ 14] = result.m32;
				    dst[ 15] = result.m33;
					GLES20.glUniformMatrix4fv( uniformLocation, 1, false, dst, 0 );
				}
			}

			if( ( flags & ( 1 << 1 ) ) != 0 )
			{
				program = state.shader;
				// color holds the packed ARGB colour from setColor: 0x80FF0000 gives alpha 128
				// / 255 ≈ 0.502 and red 1.0.
				int packedColor = RenderState.color;

				float alpha = ( packedColor >> 24 & 0xff ) / 255.0f;
				float red = ( packedColor >> 16 & 0xff ) / 255.0f;
				float green = ( packedColor >> 8 & 0xff ) / 255.0f;
				float blue = ( packedColor >> 0 & 0xff ) / 255.0f;

				// Uniform 1 receives red, green, blue, alpha in that order, unlike the ARGB
				// packing.
				int uniformLocation = program.uniformLocations[ 1 ];
				if( uniformLocation != -1 )
				{
					GLES20.glUniform4f( uniformLocation, red, green, blue, alpha );
				}
			}

			// Binds on whichever unit is active; createTexture and Texture.unbind both leave unit
			// 0 active, which matches the sampler value 0 set here. A null texture binds nothing.
			if( ( flags & ( 1 << 2 ) ) != 0 )
			{

				program = state.shader;
				Texture texture = RenderState.texture;

				if( texture != null )
				{
					TextureHandle textureHandle = texture.handle;
					int textureId = textureHandle.textureId;

					int uniformLocation = program.uniformLocations[ 2 ];

					if( uniformLocation != -1 )
					{
						GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );
						GLES20.glUniform1i( uniformLocation, 0 );
					}
				}
			}
		}
	}

	/**
	 * An attributeSet of 0 makes an index buffer with stride 2, for the 16-bit indices
	 * drawTriangles reads, on GL_ELEMENT_ARRAY_BUFFER; any other layout makes a vertex buffer.
	 * Uninitialised storage of capacity * stride bytes is allocated, so 6144 indices take 12288
	 * bytes.
	 */
	public static VertexBuffer createBuffer( int capacity, int attributeSet )
	{

		VertexBuffer buffer = new VertexBuffer();

		buffer.layout = attributeSet;
		buffer.stride = VertexBuffer.computeStride( attributeSet );
		buffer.target = attributeSet == 0 ? GLES20.GL_ELEMENT_ARRAY_BUFFER : GLES20.GL_ARRAY_BUFFER;

		int count = VertexBuffer.componentCounts[ ( attributeSet >> 4 ) & 0xf ];

		int[] bufferIds = scratchInts;
		GLES20.glGenBuffers( 1, bufferIds, 0 );
		buffer.glName = bufferIds[ 0 ];
		buffer.handle.bufferId = bufferIds[ 0 ];

		GLES20.glBindBuffer( buffer.target, buffer.glName );
		GLES20.glBufferData( buffer.target, capacity * buffer.stride, null, GLES20.GL_STATIC_DRAW );

		// An index buffer that is bound has to be bound again
		int mask = RenderState.indexBuffer != null ? ( 1 << 24 ) : 0;
		// Only index buffers, with layout 0, change the element binding. A new array-buffer
		// binding leaves attribute pointers that were already set on their own buffers.
		RenderState.flags |= buffer.layout == 0 ? mask : 0;

		return buffer;
	}

	/**
	 * Flushes pending state first, so the draw uses the current shader, buffers and uniforms.
	 */
	public static void drawArrays( int mode, int first, int count )
	{
		flush();
		GLES20.glDrawArrays( mode, first, count );
	}

	/**
	 * Draws indexCount 16-bit indices from the start of the bound index buffer; 6 indices draw two
	 * triangles.
	 */
	public static void drawTriangles( int indexCount )
	{
		flush();
		GLES20.glDrawElements( GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0 );

	}

	/**
	 * Indexed by createTexture's format argument, which must be 0 to 4; every format uses unsigned
	 * bytes.
	 */
	public static final int[] pixelTypes = new int[] 
	{
	    GLES20.GL_UNSIGNED_BYTE,
	    GLES20.GL_UNSIGNED_BYTE,
	    GLES20.GL_UNSIGNED_BYTE,
	    GLES20.GL_UNSIGNED_BYTE,
	    GLES20.GL_UNSIGNED_BYTE
	};

	public static final int[] pixelFormats = new int[] 
	{
	    GLES20.GL_ALPHA,
	    GLES20.GL_LUMINANCE,
	    GLES20.GL_LUMINANCE_ALPHA,
	    GLES20.GL_RGB,
	    GLES20.GL_RGBA
	};

	/**
	 * The internal format equals the pixel format, as GLES 2.0 requires for glTexImage2D.
	 */
	public static final int[] internalFormats = new int[] 
	{
	    GLES20.GL_ALPHA,
	    GLES20.GL_LUMINANCE,
	    GLES20.GL_LUMINANCE_ALPHA,
	    GLES20.GL_RGB,
	    GLES20.GL_RGBA
	};

	/**
	 * Any change sets bit 2. A switch between some texture and none also sets the renderer's bit
	 * 22, because bit 1 of flush's shader key depends on texture presence.
	 */
	public static void setTexture( Texture texture )
	{
		final Renderer state = pendingState;

		Texture oldTexture = RenderState.texture;

		if( oldTexture != texture )
		{
			// Switching between textured and untextured drawing needs another shader
			if( oldTexture == null || texture == null )
			{
				state.stateFlags |= ( 1 << 22 );
			}

			if( oldTexture != texture )
			{
				RenderState.flags |= ( 1 << 2 );
				RenderState.texture = texture;
			}
		}
	}

	/**
	 * Only a changed packed ARGB value sets bit 1, so repeated calls add no work at flush.
	 */
	public static void setColor( int color )
	{

		if( RenderState.color != color )
		{

			RenderState.flags |= ( 1 << 1 );
			RenderState.color = color;
		}

	}

	/**
	 * Null is accepted and makes flush unbind the element buffer.
	 */
	public static void setIndexBuffer( VertexBuffer buffer )
	{
		if( RenderState.indexBuffer != buffer )
		{

			RenderState.flags |= ( 1 << 24 );
			RenderState.indexBuffer = buffer;
		}

	}

	/**
	 * Vertex colour counts as present when layout slot 1 has components, and a change in that
	 * forces a shader reselect. A new buffer or base index sets bit 23, so flush rebuilds the
	 * pointers starting at baseIndex * stride bytes.
	 */
	public static void setVertexBuffer( VertexBuffer buffer, int baseIndex )
	{
		final Renderer state = pendingState;
		
		int streamKey = ( buffer.layout >> 4 ) & 0xf;
		boolean needsColor = false;

		if( VertexBuffer.componentCounts[ streamKey ] > 0 )
		{
			needsColor = true;
		}

		if( state.hasVertexColor != needsColor )
		{
			state.hasVertexColor = needsColor;
			state.stateFlags |= ( 1 << 22 );
		}

		if( RenderState.vertexBuffer != buffer || RenderState.baseVertex != baseIndex )
		{

			RenderState.flags |= ( 1 << 23 );
			RenderState.vertexBuffer = buffer;
			RenderState.baseVertex = baseIndex;
		}
	}

	/**
	 * Writes only the six 2D affine entries of modelStack; its other entries keep their earlier
	 * values.
	 */
	public static void setTransform2D( Matrix2F transform )
	{
		RenderState.flags |= 1;

		Matrix4F matrix = RenderState.modelStack;
		
		matrix.m00 = transform.scaleX;
		matrix.m01 = transform.skewX;
		matrix.m03 = transform.translateX; 

		matrix.m10 = transform.skewY;
		matrix.m11 = transform.scaleY;
		matrix.m13 = transform.translateY;

		RenderState.matrix = matrix;

	}

	/**
	 * Same as setTransform2D but from 16.16 fixed point: a translateX of 0x00018000 becomes 1.5.
	 */
	public static void setTransform2DFixed( FixedAffine2 transform )
	{
		RenderState.flags |= 1;

		Matrix4F matrix = RenderState.modelStack;

		final float i = 1.0f / 65536.0f;
		
		matrix.m00 = transform.scaleX * i;
		matrix.m01 = transform.skewX * i;
		matrix.m03 = transform.translateX * i; 

		matrix.m10 = transform.skewY * i;
		matrix.m11 = transform.scaleY * i;
		matrix.m13 = transform.translateY * i;

		RenderState.matrix = matrix;
	}

	public static void setScissorEnabled( boolean active )
	{

		if( scissorEnabled == active )
		{
			return;
		}

		scissorEnabled = active;

		if( active )
		{
			GLES20.glEnable( GLES20.GL_SCISSOR_TEST );
		}
		else
		{
			GLES20.glDisable( GLES20.GL_SCISSOR_TEST );
		}

	}

	/**
	 * glClearColor runs only when the colour changes; colour and depth are cleared on every call.
	 */
	public static void clear( int color )
	{
		if( clearColor != color )
		{
			clearColor = color;

			float r = ( color >> 16 & 0xff ) / 255.0f;
			float g = ( color >> 8 & 0xff ) / 255.0f;
			float b = ( color >> 0 & 0xff ) / 255.0f;
			float a = ( color >> 24 & 0xff ) / 255.0f;

			GLES20.glClearColor( r, g, b, a );

		}
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

	}

	/**
	 * Does its setup on unit 1 and reactivates unit 0 at the end, so the unit-0 binding that flush
	 * relies on is left untouched. It uses linear filtering and edge clamping, and the storage is
	 * allocated without pixel data.
	 */
	public static Texture createTexture( int width, int height, int format )
	{
		int[] names = scratchInts;
		GLES20.glGenTextures( 1, names, 0 );

		int handle = names[ 0 ];
		GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, handle );

		int minFilter = GLES20.GL_LINEAR;
		int magFilter = minFilter;

		int wrapS = GLES20.GL_CLAMP_TO_EDGE;
		int wrapT = wrapS;

		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter );

		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS );

		int pixelType = pixelTypes[ format ];
		int pixelFormat = pixelFormats[ format ];
		int internalFormat = internalFormats[ format ];

		GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, pixelFormat, pixelType, null );

		// Create texture handle

		Texture texture = new Texture();
		TextureHandle handle2 = texture.handle;

		handle2.textureId = handle;
		texture.width = width;
		texture.height = height;

		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );

		return texture;
	}

	protected GlRenderer()
	{
		super( null );
	}

}
