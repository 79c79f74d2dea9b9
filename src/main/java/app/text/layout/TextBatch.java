/*
 * Turns a character array into textured quads and draws them. layoutChars walks the characters
 * using the attached TextLayout's metrics, glyph lookup, kerning and quad writer. It writes four
 * vertices per glyph into the scratch geometry that TextLayout keeps static, then sets width,
 * height and bounds, grows this batch's own GPU vertex buffer when needed, and uploads the
 * vertices. refresh draws only what the last layoutChars uploaded, and the layout field must be
 * set, as createBuilder does, before layoutChars runs. dispose releases the vertex buffer and
 * zeroes the capacity, so the next layout allocates again.
 */
package app.text.layout;

import app.geometry.FloatBox;
import mojo.Bounds;
import mojo.Drawable;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Texture;
import mojo.VertexBuffer;

import util.BufferContext;
import util.BufferHolder;

/**
 * Builds and draws the vertex geometry of a laid-out string.
 */
public final class TextBatch extends TextBuilder {
	/**
	 * Vertices the current GPU buffer holds; kept a multiple of 128, and zeroed by dispose so the
	 * next layout reallocates.
	 */
	public int vertexCapacity;
	public VertexBuffer vertexBuffer, indexBuffer;
	public BufferHolder bufferHolder;
	/**
	 * vertexSize counts the vertices uploaded by the last layout (four per quad); indexCount is
	 * six per quad, and zero makes refresh draw nothing.
	 */
	public int vertexSize, indexCount;
	
	public TextLayout layout;
	public Texture fontPage;
	
	/**
	 * Reused output for geometry bounds; being static, it is shared by every batch.
	 */
	public static final FloatBox scratchBounds = new FloatBox();
	
	public TextBatch() {
		// All batches share one buffer context created on first construction, while each gets its
		// own holder.
		if (sharedContext == null) sharedContext = new BufferContext();
		BufferContext ctx = sharedContext;
		
		BufferHolder holder = new BufferHolder();
		holder.context = ctx;
		this.bufferHolder = holder;
	}
	
	@Override
	public final void dispose() {
		this.vertexCapacity = 0;
		BufferHolder holder = this.bufferHolder;
		VertexBuffer buffer = holder.buffer;
		
		if(buffer != null) {
			// Releases the GPU buffer; clearing the holder and the capacity makes layoutChars
			// create a fresh one.
			buffer.handle.execute();
			holder.buffer = null;
		}
	}
	
	@Override
	public final TextBuilder layoutChars(char[] val, int len, int mode) {
		if (len == 0) {
			this.width = this.height = this.indexCount = 0;
		}
		
		TextLayout info = this.layout;
		final int lineH = info.lineHeight;
		final int spaceW = info.spaceAdvance;
		final int letterSpacing = info.letterSpacing;
		final short[] sx = info.charMap;
		
		// When only the uppercase set is present (flag 4 on, flag 2 off), lowercase letters are
		// drawn with their uppercase glyphs.
		boolean stripA = (info.flags & 6) == 4;
		int e = 0 + len;
		int top = info.maxAscent + info.descender;
		int blockWidth, shift, off;
		
		// Alignment: offset each line by the free space, halved when centering
		if ((mode & 0x12) != 0) {
			// Bit 0x10 centers (shift 1 halves the free space); bit 0x02 alone keeps shift 0, so
			// lines are pushed by the full free space to the right edge.
			shift = (mode & 0x10) != 0 ? 1 : 0;
			Bounds bounds = info.measureBlock(val, len);
			
			// Alignment is used only when the measured block's bottom exceeds maxAscent plus
			// descender; otherwise every line starts at x 0.
			if (bounds.bottom > top) {
				blockWidth = bounds.right;
				int i = 0;
				for (; i < e; i++) {
					if (val[i] == 10) break;
				}
				
				off = blockWidth - info.measureChars(val, 0, i - 0) >> shift;
			} else {
				off = 0;
				blockWidth = 0;
			}
		} else {
			shift = 0;
			off = 0;
			blockWidth = 0;
		}
		
		int[] colors = this.colors;
		// Without colors, the color starts at -1.
		int color = colors == null ? -1 : colors[0];
		int yp = info.maxAscent;
		
		// Worst-case vertex count is four per char, doubled when accent overlays are on (flag
		// 0x10) because an accented letter writes two quads; 10 chars with accents need 80.
		int required = (len << ((info.flags & 0x10) != 0 ? 1 : 0)) * 4;
		if (required > TextLayout.cacheLimit) {
			GeometryData g = TextLayout.sharedGeometry;
			if (g == null) TextLayout.sharedGeometry = new GeometryData();
			else g.release();
			
			// Round up to a multiple of 128: 200 becomes 327 & ~127 = 256.
			required += 127;
			int capacity = required & ~127;
			TextLayout.sharedGeometry.init(capacity, 8338);
			TextLayout.cacheLimit = capacity;
		}
		
		GeometryData geom = TextLayout.sharedGeometry;
		// From here off holds the rightmost x reached and minX the leftmost line start, so the
		// width is their difference.
		int xp = off, minX = xp, lastGlyphId = -1, newlined = 0, writePtr = 0, bounding = 0,
				spacing = 0;
		
		for (int i = 0; i < e; i++) {
			char chr = val[i];
			if (chr == 10) {
				// The first newline after text advances by the full line height; each further
				// consecutive newline uses the blank-line advance.
				yp += newlined == 0 ? lineH : info.lineAdvance;
				if (blockWidth != 0) {
					int lineStart = i + 1, lineEnd = lineStart;
					while (lineEnd < e && val[lineEnd] != 10) lineEnd++;
					// lineEnd - i - 1 equals lineEnd - lineStart, the length of the next line.
					xp = blockWidth - info.measureChars(val, lineStart, lineEnd - i - 1) >> shift;
				} else {
					xp = 0;
				}
				minX = Math.min(minX, xp);
				newlined = 1;
				// Kerning and letter spacing do not carry across lines.
				lastGlyphId = -1;
				spacing = 0;
				continue;
			}
			
			// Needs colors non-null and a digit after code 12; i skips that digit.
			if (chr == 12) {
				chr = val[++i];
				color = colors[chr - '0'];
				continue;
			}
			
			int index = info.glyphIndexOf(chr, stripA);
			// Characters without a glyph are skipped and take no space.
			if (index == -1) {
				newlined = 0;
				continue;
			}
			if (index != -2) {
				int canvasX = xp + spacing;
				
				if (index < info.accentStart) {
					int leftX = info.kerningAdjust(lastGlyphId, index) + canvasX;
					// glyphIndex holds pairs: a vertical offset subtracted from the baseline, then
					// an entry of charMap, which stores x, y, width and height as four shorts.
					int slotI = info.glyphIndex[index * 2];
					int index2 = info.glyphIndex[1 + (index * 2)] * 4;
					int coordX0 = sx[index2], coordY0 = sx[1 + index2];
					int coordX1 = sx[2 + index2], coordY1 = sx[3 + index2];
					info.addQuad(geom, writePtr, leftX, yp - slotI, coordX0, coordY0,
							coordX1, coordY1, color);
					
					// The next glyph starts at this glyph's right edge, with letterSpacing added
					// through spacing.
					xp = leftX + coordX1;
					off = Math.max(off, xp);
					bounding = Math.max(bounding, yp);
					writePtr += 4;
				} else {
					// Base letter plus an overlay glyph centered above it
					int charI = index & 0xFFFF;
					int overlayI = index >> 16;
					int leftX = info.kerningAdjust(lastGlyphId, charI) + canvasX;
					
					int slotI = info.glyphIndex[charI * 2];
					int index2 = info.glyphIndex[1 + (charI * 2)] * 4;
					int coordX0 = sx[index2], coordY0 = sx[1 + index2];
					int coordX1 = sx[2 + index2], coordY1 = sx[3 + index2];
					int baseY = yp - slotI;
					info.addQuad(geom, writePtr,
							leftX, baseY,
							coordX0, coordY0, coordX1, coordY1, color);
					
					int overlaySlot = info.glyphIndex[overlayI * 2];
					int overlayIndex = info.glyphIndex[1 + (overlayI * 2)] * 4;
					int overlayX0 = sx[overlayIndex], overlayY0 = sx[1 + overlayIndex];
					int overlayW = sx[2 + overlayIndex], overlayH = sx[3 + overlayIndex];
					// Centers the overlay over the base: a base width of 10 and an overlay width
					// of 4 place it 3 px right of leftX, plus extraMetricB; extraMetricC shifts it
					// vertically.
					info.addQuad(geom, writePtr + 4,
							(coordX1 - overlayW) / 2.0F + (info.extraMetricB + leftX),
							baseY + info.extraMetricC - overlaySlot,
							overlayX0, overlayY0, overlayW, overlayH, color);
					
					xp = leftX + coordX1;
					off = Math.max(off, xp);
					bounding = Math.max(bounding, yp);
					writePtr += 8;
					// Kerning for the next glyph uses the base letter, not the packed value.
					index = charI;
				}
				
				lastGlyphId = index;
				spacing = letterSpacing;
				newlined = 0;
				continue;
			}
			
			// Spaces advance by spaceAdvance and reset kerning and letter spacing.
			xp += spaceW;
			newlined = 0;
			lastGlyphId = -1;
			spacing = 0;
		}
		
		// Width spans from the leftmost line start to the rightmost glyph edge.
		int wi = off - minX;
		// bounding held the lowest baseline drawn; adding the descender gives the text height, and
		// text made only of spaces keeps height 0.
		if (bounding != 0) bounding += info.descender;
		Texture texture = info.glyphPage;
		int i = writePtr / 4;
		float he;
		
		// Mode bits 0x40 or 0x80 take the bounds from the written vertices instead of from the pen
		// positions.
		if((mode & 0xC0) != 0) {
			FloatBox out = scratchBounds;
			geom.getBounds(out, 0, i * 4);
			
			this.boundsLeft = out.left;
			this.boundsTop = out.top;
			this.boundsRight = out.right;
			he = out.bottom;
		} else {
			this.boundsLeft = this.boundsTop = 0.0F;
			this.boundsRight = wi;
			he = bounding;
		}
		
		// With 0x80, the quads are shifted so their bounds start at 0,0, and the exact size
		// replaces the pen-based one unless the two already agree.
		if((mode & 0x80) != 0) {
			int newWidth = (int) (this.boundsRight - this.boundsLeft);
			int newHeight = (int) (he - this.boundsTop);
			if(newWidth != wi || newHeight != bounding) {
				geom.translate(i * 4, -this.boundsLeft, -this.boundsTop);
				wi = newWidth;
				bounding = newHeight;
			}
		}
		
		this.width = wi;
		this.height = bounding;
		this.fontPage = texture;
		this.vertexSize = i * 4;
		
		if (this.vertexSize > this.vertexCapacity) {
			BufferHolder holder = this.bufferHolder;
			
			VertexBuffer buffer = holder.buffer;
			if (buffer != null) {
				buffer.handle.execute();
				holder.buffer = null;
			}
			// + binds before &, so 130 vertices give a capacity of 256.
			this.vertexCapacity = this.vertexSize + 127 & ~127;
			
			holder.buffer = GlRenderer.createBuffer(this.vertexCapacity, holder.context.layout);
			// vertexBuffer changes only here, so a smaller layout reuses the existing buffer.
			this.vertexBuffer = this.bufferHolder.buffer;
		}
		
		// Six indices per quad, for its two triangles.
		this.indexCount = i * 6;
		
		if (this.indexCount > 0) {
			this.indexBuffer = Drawable.obtainBuffer(i);
			this.vertexBuffer.upload(geom, 0, 0, this.vertexSize);
		}
		
		return this;
	}
	
	@Override
	public final void refresh() {
		// Nothing has been uploaded, or the text is empty, so the draw is skipped.
		if (this.indexCount == 0) return;
		GlRenderer.setColor(this.color);
		GlRenderer.setTexture(this.fontPage);
		GlRenderer.setIndexBuffer(this.indexBuffer);
		GlRenderer.setVertexBuffer(this.vertexBuffer, 0);
		GlRenderer.drawTriangles(this.indexCount);
	}
	
	// Reuses buffer context across instances
	public static BufferContext sharedContext;
	
}
