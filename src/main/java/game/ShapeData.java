/*
 * Holds per-point data for an AnimatedSprite shape as read from the stream, plus the texture,
 * buffers and 16.16 bounds that AnimatedSprite.load fills when staticBuffer is still null. The two
 * static scratch objects are shared by every instance.
 */
package game;

import app.geometry.FloatBox;
import mojo.Bounds;
import mojo.DataReader;
import mojo.Game;
import mojo.PooledObject;
import mojo.Texture;
import mojo.VertexBuffer;

public final class ShapeData extends PooledObject
{
	public short[] vertX;
	public short[] vertY;
	public byte[] angles;
	public short[] scales;
	public byte[] frames;
	public int frameIndex;
	public VertexBuffer staticBuffer;
	public VertexBuffer dynamicBuffer;
	public Texture texture;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;
	public static Bounds tmpVec = new Bounds();
	public static FloatBox tmpBounds = new FloatBox();
	
	@Override
	public final void render(DataReader reader)
	{
		// Each point reads x and y, mapped from a 1024-by-600 space onto the current Game size,
		// then an angle byte, a scale and a frame byte, and each value is truncated to its array's
		// type.
		frameIndex = reader.readIndex();
		int count = reader.readIndex();
		vertX = new short[count];
		vertY = new short[count];
		angles = new byte[count];
		scales = new short[count];
		frames = new byte[count];
		for(int i = 0; i < count; i++)
		{
			int rawX = reader.readIndex();
			int rawY = reader.readIndex();
			int scaledX = rawX * Game.width / 1024;
			vertX[i] = (short)scaledX;
			int scaledY = rawY * Game.height / 600;
			vertY[i] = (short)scaledY;
			angles[i] = (byte)reader.readByte();
			int scale = reader.readIndex();
			scales[i] = (short)scale;
			frames[i] = (byte)reader.readByte();
		}
	}

}
