/*
 * Draws many same-texture sprites as quads in one call. Per-sprite source position, flags and
 * color live in parallel arrays. Only the changed index range is rebuilt into GeometryData and
 * uploaded. draw does not draw while the batch is dirty; it queues the batch with
 * Platform.addPending, whose run calls flush, so that one call draws nothing. addSprite returns a
 * handle taken from freeSlots, and indexLookup maps that handle back to an array position.
 */
package game;

import app.geometry.FixedAffine2;
import mojo.Base;
import mojo.Drawable;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.SpriteItem;
import mojo.VertexBuffer;

/**
 * Batch rendering for many sprites that share one texture.
 *
 * <p>Changed sprites are marked dirty and their quads are rebuilt in flush().
 * freeSlots and indexLookup map the handles returned by addSprite to array positions.</p>
 */
public final class SpriteBatch extends Base {

	public SpriteItem texture;
	public VertexBuffer vertexBuffer;
	public VertexBuffer indexBuffer;
	public GeometryData geometry;
	public int count;
	public int[] colors;
	public short[] srcX, srcY;
	public boolean dirty;
	public int dirtyStart, dirtyEnd;
	public int spriteWidth, spriteHeight;
	public int offsetX, offsetY;
	public byte[] flags;
	public short[] indexLookup;
	public short[] freeSlots;

	public final void draw(FixedAffine2 matrix) {
		if (count == 0) {
			return;
		}
		// Drawing waits until flush has uploaded the changed quads.
		if (dirty) {
			Platform.addPending(this);
		} else {
			GlRenderer.setTransform2DFixed(matrix);
			// Each quad takes six indices, two triangles.
			int n = count * 6;
			GlRenderer.setColor(-1);
			GlRenderer.setTexture(texture.texture);
			GlRenderer.setIndexBuffer(vertexBuffer);
			GlRenderer.setVertexBuffer(indexBuffer, 0);
			GlRenderer.drawTriangles(n);
		}
	}

	public final void reserve(int capacity) {
		// count is reset on every call, including capacity 0, so reserve also empties the batch.
		count = 0;
		if (capacity == 0) {
			return;
		}
		// Arrays and buffers are reallocated only when capacity is at least the current length. A
		// smaller request keeps the old storage.
		if (indexLookup == null || capacity >= indexLookup.length) {
			srcX = new short[capacity];
			srcY = new short[capacity];
			flags = new byte[capacity];
			colors = new int[capacity];
			indexLookup = new short[capacity];
			freeSlots = new short[capacity];
			// The initial handle order is the identity, so on a fresh fill each handle equals its
			// array position.
			for (int i = 0; i < capacity; i++) {
				freeSlots[i] = (short)i;
			}
			if (geometry == null) {
				geometry = new GeometryData();
			} else {
				geometry.release();
			}
			geometry.init(capacity * 4, 8338);
			if (indexBuffer != null) {
				indexBuffer.glName = 0;
				indexBuffer.handle.execute();
			}
			indexBuffer = GlRenderer.createBuffer(capacity * 4, 8338);
			vertexBuffer = Drawable.obtainBuffer(capacity);
			dirty = false;
			// The dirty range starts empty, as MAX and MIN sentinels, so the first markDirty sets
			// both ends.
			dirtyStart = Integer.MAX_VALUE;
			dirtyEnd = Integer.MIN_VALUE;
		}
	}

	public final void flush() {
		if (dirty) {
			int texWidth = texture.texture.width;
			int texHeight = texture.texture.height;
			int src_x = texture.posX;
			int src_y = texture.posY;
			int src_w = texture.width;
			int src_h = texture.height;
			int quad_w = spriteWidth;
			int quad_h = spriteHeight;
			int quad_ox = offsetX;
			int quad_oy = offsetY;
			int startIdx = dirtyStart;
			int endIdx = dirtyEnd;
			int outIndex = startIdx * 4;
			// Every quad uses the same texture rectangle, normalized by the texture size. For
			// example posX 64, width 32 and texture width 256 give u from 0.25 to 0.375. Corners
			// are (sx, sy) shifted by minus offsetX and offsetY and spread by spriteWidth and
			// spriteHeight.
			for (int i = startIdx; i <= endIdx; i++) {
				short sx = srcX[i];
				short sy = srcY[i];
				int c = colors[i];
				int f = flags[i];
				float texW = texWidth;
				float texH = texHeight;
				geometry.addQuadTransformed(outIndex, sx, sy, (f & 15) - 1, (f >> 4 & 15) - 1, 0 - quad_ox, 0 - quad_oy, 0 - quad_ox + quad_w, 0 - quad_oy + quad_h, src_x / texW, src_y / texH, (src_x + src_w) / texW, (src_y + src_h) / texH, c);
				outIndex += 4;
			}
			// Each sprite owns four vertices. A dirty range of 3..5 uploads vertices 12 to 23, a
			// count of 12.
			this.indexBuffer.upload(this.geometry, startIdx * 4, startIdx * 4, (endIdx - startIdx + 1) * 4);
			dirty = false;
			dirtyStart = 0x7fffffff;
			dirtyEnd = -2147483648;
		}
	}

	public final int addSprite(int x, int y, int color) {
		// count must stay below the capacity given to reserve, because nothing here grows the
		// arrays.
		int i = count++;
		srcX[i] = (short)x;
		srcY[i] = (short)y;
		// 18 is 0x12, so flush passes 2-1 = 1 and 1-1 = 0 as the two flag values.
		flags[i] = (byte)18; // low and high nibble each hold a value plus one
		colors[i] = color;
		markDirty(i);
		short id = freeSlots[i];
		indexLookup[id] = (short)i;
		return id;
	}

	/**
	 * The range only widens. Marking 5 and then 2 rebuilds 2 through 5, including the unchanged 3
	 * and 4.
	 */
	public final void markDirty(int idx) {
		dirty = true;
		dirtyStart = Math.min(dirtyStart, idx);
		dirtyEnd = Math.max(dirtyEnd, idx);
	}

	@Override
	public final void run() {
		flush();
	}

}
