/*
 * Draws a set of textured quads, one per point of a ShapeData, with a single indexed triangle
 * draw. render reads the base node data and the shape entry, and keeps the node position as
 * originX/originY. load rescales that origin to the current screen. The first load of a shape
 * builds its vertices, bounds and buffers, and later loads reuse them. draw maps the shape's
 * fixed-point bounds through the node transform and skips every GPU call when that box lies off
 * screen.
 */
package game;

import app.geometry.FixedAffine2;
import app.geometry.FixedBox;
import app.geometry.FloatBox;
import app.logging.ParcelCodec;
import graphics.DisplayItem;
import graphics.SpriteSymbol;
import mojo.Bounds;
import mojo.DataReader;
import mojo.Drawable;
import mojo.Game;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.PooledObject;
import mojo.VertexBuffer;

public final class AnimatedSprite extends SceneNode
{
	public ShapeData shape;
	public int originX;
	public int originY;
	
	@Override
	public final void load()
	{
		{
			// The origin is held in a 1024-by-600 space and scaled to the current Game size, with
			// long math so the product cannot overflow: originX 512 at width 1280 gives 640.
			int scaledX = (int)((long)this.originX * Game.width / 1024L);
			int scaledY = (int)((long)this.originY * Game.height / 600L);
			setPosition(scaledX, scaledY);
		}
		// Keeps only the low 24 bits of tint and clears its top byte.
		this.tint &= 16777215;
		ShapeData shape = this.shape;
		// staticBuffer is assigned last, so the geometry is built once and reused by every sprite
		// that references this ShapeData.
		if(shape.staticBuffer == null)
		{
			int numVerts = shape.vertX.length;
			int stride = 4;
			// Each point becomes one quad of four vertices, so cur advances by stride and ends at
			// totalVerts.
			int totalVerts = numVerts * stride;
			GeometryData data = new GeometryData();
			int vertexFormat = 8194;
			data.init(totalVerts, vertexFormat);
			int frameIndex = shape.frameIndex;
			DisplayItem[] pool = DisplayItem.displayPool;
			DisplayItem item = pool[frameIndex];
			SpriteSymbol symbol = DisplayItem.currentSymbol;
			// The texture comes from the base that the display item's lastPart selects in the
			// current symbol, so all points of the shape sample one texture.
			int baseIndex = item.lastPart;
			shape.texture = symbol.bases[baseIndex].texture;
			int texW = shape.texture.width;
			int texH = shape.texture.height;
			int cur = 0;
			Bounds tempVec = ShapeData.tmpVec;
			for(int i = 0; i < numVerts; i++)
			{
				short x = shape.vertX[i];
				short y = shape.vertY[i];
				
				int angInt = shape.angles[i];
				float rad = 180.0f;
				float angPi = 3.1415927f;
				// Converts the stored degrees to radians: 90 becomes 90 * pi / 180, about 1.571.
				float doubleAng = angInt * angPi;
				float angle = doubleAng / rad;
				// Scales are stored as percentages, so 150 becomes 1.5; the cos and sin values
				// below are premultiplied by it.
				float scale = (float) shape.scales[i] / 100.0f;
				byte frame = shape.frames[i];
				item.computeBounds(0, frame);
				FixedBox tmpBounds = DisplayItem.tmpBounds;
				// computeBounds fills the shared DisplayItem.tmpBounds, and shifting by 16 keeps
				// the whole-pixel part of each fixed-point edge.
				int boundLeft = tmpBounds.left >> 16;
				int boundTop = tmpBounds.top >> 16;
				int boundRight = tmpBounds.right >> 16;
				int boundBottom = tmpBounds.bottom >> 16;

				// Each frame owns ten ints in matrixData, starting at item.dataStart; the low 16
				// bits of the first one select a group of four shorts in symbol.offsets.
				int rawData = DisplayItem.matrixData[10 * frame + 0 + item.dataStart];
				int masked = rawData & 65535;
				int texOffset = masked * 4;
				
				short[] allOffsets = symbol.offsets;
				short offsetU = allOffsets[texOffset + 0];
				short offsetV = allOffsets[texOffset + 1];
				short offsetRemX = allOffsets[texOffset + 2];
				short offsetRemY = allOffsets[texOffset + 3];
				tempVec.left = offsetU;
				tempVec.top = offsetV;
				tempVec.right = offsetRemX;
				tempVec.bottom = offsetRemY;
				
				double cosAngle = ((double) angle);
				float cosValue = (float) Math.cos(cosAngle) * scale;
				double sinAngle = ((double) angle);
				float sinValue = (float) Math.sin(sinAngle) * scale;
				float invTexW = texW;
				float invTexH = texH;
				// The four shorts act as x, y, width and height in texels and are divided by the
				// texture size: offset 64 and width 32 on a 256-wide texture give u from 0.25 to
				// 0.375.
				float uvLeft = offsetU / invTexW;
				float uvTop = offsetV / invTexH;
				
				int sumU = offsetU + offsetRemX;
				float uvRight = sumU / invTexW;
				
				int sumV = offsetV + offsetRemY;
				float uvBottom = sumV / invTexH;
				
				data.addQuadPTRotated(cur, x, y, cosValue, sinValue, boundLeft, boundTop, boundRight, boundBottom, uvLeft, uvTop, uvRight, uvBottom);
				cur += stride;
			}
			FloatBox bounds = ShapeData.tmpBounds;
			// The bounds of the cur vertices written are converted from float pixels to 16.16
			// fixed point for the culling test in draw.
			data.getBounds(bounds, 0, cur);
			shape.minX = (int) (bounds.left * 65536.0f);
			shape.minY = (int) (bounds.top * 65536.0f);
			shape.maxX = (int) (bounds.right * 65536.0f);
			shape.maxY = (int) (bounds.bottom * 65536.0f);
			{
				// An existing dynamic buffer is reset and its handle run before a new buffer
				// holding cur vertices replaces it.
				if(shape.dynamicBuffer != null)
				{
					VertexBuffer vbo = shape.dynamicBuffer;
					vbo.glName = 0;
					vbo.handle.execute();
				}
				VertexBuffer buffer = GlRenderer.createBuffer(cur, vertexFormat);
				shape.dynamicBuffer = buffer;
			}
			VertexBuffer vbo = shape.dynamicBuffer;
			vbo.upload(data, 0, 0, cur);
			// data is only scratch and is released once its vertices are uploaded.
			data.release();
			// The index buffer is sized by point count; draw asks for six indices per point, which
			// is two triangles per quad.
			shape.staticBuffer = Drawable.obtainBuffer(numVerts);
		}
	}

	@Override
	public final void draw()
	{
		ShapeData sd = this.shape;
		FixedAffine2 transform = this.transform;
		int tint = this.tint;
		Bounds tempVec = ShapeData.tmpVec;
		// The local box is reduced to a centre and half extents: minX 0 and maxX 100<<16 give a
		// centre and a half width of 50<<16.
		int ax = sd.minX;
		int ay = sd.minY;
		int bx = sd.maxX;
		int by = sd.maxY;
		int localSumX = ax + bx;
		int sim11 = localSumX / 2;
		int localSumY = ay + by;
		int sim12 = localSumY / 2;
		int localHalfW = bx - ax;
		int sim13 = localHalfW / 2;
		int localHalfH = by - ay;
		int sim14 = localHalfH / 2;
		int scaleX = transform.scaleX;
		int skewX = transform.skewX;
		int skewY = transform.skewY;
		int scaleY = transform.scaleY;
		int tx = transform.translateX;
		int ty = transform.translateY;
		// The centre goes through the full transform. Each half extent adds the absolute
		// contributions of both axes, which gives the axis-aligned box around the transformed
		// rectangle, so a 90 degree rotation swaps the half width and the half height.
		int localCenterX = ParcelCodec.mulFixed(scaleX, sim11) + ParcelCodec.mulFixed(skewX, sim12) + (int) tx;
		int localCenterY = ParcelCodec.mulFixed(skewY, sim11) + ParcelCodec.mulFixed(scaleY, sim12) + (int) ty;
		int sim21 = (ParcelCodec.mulFixed(scaleX, sim13) < 0 ? -ParcelCodec.mulFixed(scaleX, sim13) : ParcelCodec.mulFixed(scaleX, sim13));
		int sim22 = (ParcelCodec.mulFixed(skewX, sim14) < 0 ? -ParcelCodec.mulFixed(skewX, sim14) : ParcelCodec.mulFixed(skewX, sim14));
		int finalHalfW = sim21 + sim22;
		int sim31 = (ParcelCodec.mulFixed(skewY, sim13) < 0 ? -ParcelCodec.mulFixed(skewY, sim13) : ParcelCodec.mulFixed(skewY, sim13));
		int sim32 = (ParcelCodec.mulFixed(scaleY, sim14) < 0 ? -ParcelCodec.mulFixed(scaleY, sim14) : ParcelCodec.mulFixed(scaleY, sim14));
		int finalHalfH = sim31 + sim32;
		int boundsLeft = localCenterX - finalHalfW;
		// tempVec receives left, top, width and height, not right and bottom.
		tempVec.left = boundsLeft;
		int boundsTop = localCenterY - finalHalfH;
		tempVec.top = boundsTop;
		int finalW = finalHalfW * 2;
		tempVec.right = finalW;
		int finalH = finalHalfH * 2;
		tempVec.bottom = finalH;
		// The screen edges are shifted into the same 16.16 units as the box.
		int screenRight = Game.width << 16;
		int screenBottom = Game.height << 16;
		// skip drawing when the transformed bounds lie entirely off screen
		boolean flag = !(boundsLeft > screenRight || finalW + boundsLeft < 0 || boundsTop > screenBottom || finalH + boundsTop < 0);
		if(flag)
		{
			// Six indices per point match the four-vertex quads built in load.
			int stride = 6;
			int vertexCount = sd.vertX.length;
			int indexCount = vertexCount * stride;
			GlRenderer.setTransform2DFixed(transform);
			GlRenderer.setColor(tint);
			GlRenderer.setTexture(sd.texture);
			GlRenderer.setIndexBuffer(sd.staticBuffer);
			VertexBuffer dynamicBuffer = sd.dynamicBuffer;
			GlRenderer.setVertexBuffer(dynamicBuffer, 0);
			GlRenderer.drawTriangles(indexCount);
		}
	}

	@Override
	public final void render(DataReader reader)
	{
		// The next entry after the base data is the ShapeData. The position just read is saved as
		// the origin, so each load rescales from the unscaled value rather than from a result that
		// was already scaled.
		super.render(reader);
		PooledObject shapeBase = reader.readEntryDirect();
		ShapeData shape = (ShapeData) shapeBase;
		this.shape = shape;
		int scaledX = this.x;
		this.originX = scaledX;
		int scaledY = this.y;
		this.originY = scaledY;
	}
}
