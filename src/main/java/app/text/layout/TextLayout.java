/*
 * Holds a bitmap font decoded from a DataReader and lays out text with it. render reads flags,
 * metrics, an optional kerning table and per-glyph pairs, then builds charSet, the string whose
 * character positions serve as glyph indices. glyphIndexOf maps a character to such an index, to a
 * packed base-plus-overlay pair for accented letters, or to codes for space and unknown
 * characters. The measuring methods and TextBatch combine those indices with charMap sizes,
 * letterSpacing and kerningAdjust. createBuilder must run before drawing, because it fills in the
 * glyph page and the page size that addQuad divides by.
 */
package app.text.layout;

import mojo.DataReader;
import mojo.GeometryData;
import mojo.Texture;

import graphics.SpriteSymbol;
import app.core.IntBuffer;

public final class TextLayout extends TextMetrics {
	public int baseline, descender, letterSpacing, spaceAdvance, lineGap, lineAdvance;
	public int lineHeight, extraMetricA, extraMetricB, extraMetricC, maxAscent;
	public int rangeStart, rangeEnd;
	/**
	 * flags bits: 1 digits, 2 lowercase, 4 uppercase, 8 Latin alphabets added for a non-zero
	 * language, 0x10 accented letters.
	 */
	public int flags, texScaleW, texScaleH, lowerAccentStart, accentStart;
	public String text;
	public short[] glyphIndex, kerningIndex, kerningValues, charMap;
	public Texture glyphPage;
	public String charSet, charSetLower, charSetUpper;
	
	@Override
	public final void render(DataReader r) {
		// Bits 0-4 become flags, bit 5 enables the extraMetric fields, and bit 6 enables a kerning
		// table.
		int bits = r.readBits(7);
		int language = r.readByte();
		boolean cyr = (language == 1);
		// Language 1 selects the Cyrillic alphabets below and sets maxWidth to Integer.MAX_VALUE.
		if (cyr) this.maxWidth = Integer.MAX_VALUE;
		
		int a = bits & 1, b = (bits >> 1) & 1, c = (bits >> 2) & 1, d = (bits >> 3) & 1,
				e = (bits >> 4) & 1;
		// Bit 1 moves to flag 0x10 through -b, which is all ones when b is 1; for example bits
		// 0b00110 give flags 0x10 | 2.
		this.flags |= ((e << 3) & 8) | ((d << 2) & 4) | ((c << 1) & 2) | (-b & 0x10) | (a & 1);
		
		// Custom character list, stored as modified UTF-8
		int textLen = r.readUnsignedShort();
		String s;
		if (textLen == 0) {
			s = "";
		} else {
			int pos = r.bytePos;
			byte[] buf = r.data;
			int end = r.bytePos = pos + textLen;
			// Every char takes at least one byte, so textLen chars always suffice; count gives the
			// real length.
			char[] chars = new char[textLen];
			int count = 0;
			while (pos < end) {
				int ch = buf[pos++] & 0xFF;
				switch (ch >> 4) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						chars[count++] = (char) ch;
						break;
					case 12:
					case 13:
						// Two-byte form takes 5 bits from the lead byte and 6 from the next; 0xC3
						// 0xA9 gives 0xE9.
						chars[count++] = (char) ((ch & 0x1F) << 6 | buf[pos++] & 0x3F);
						break;
					case 14:
						chars[count++] = (char) ((ch & 0x0F) << 12 | (buf[pos] & 0x3F) << 6 | (buf[pos + 1] & 0x3F));
						pos += 2;
						break;
					default:
						// Lead nibbles 8 to 11 and 15 are skipped without producing a char.
						break;
				}
			}
			s = new String(chars, 0, count);
		}
		this.text = s;
		this.baseline = r.readIndex();
		this.descender = r.readIndex();
		this.letterSpacing = r.readByte();
		this.spaceAdvance = r.readByte();
		this.lineGap = r.readByte();
		this.lineAdvance = r.readIndex();
		
		boolean extras = (bits >> 5 & 1) != 0;
		if (extras) {
			this.extraMetricA = r.readIndex();
			this.extraMetricB = r.readByte();
			this.extraMetricC = r.readByte();
		}
		
		this.maxAscent = Math.max(this.baseline, this.extraMetricA);
		this.lineHeight = this.maxAscent + this.descender + this.lineGap;
		
		// Without a kerning table, rangeStart stays above any index, so kerningAdjust returns 0.
		this.rangeStart = Integer.MAX_VALUE;
		
		if ((bits >> 6 & 1) != 0) {
			int kernLen = r.readIndex();
			int rangeCount = r.readIndex();
			int rangeInfo = r.readIndex();
			// The high byte is the first left glyph with kerning and the low byte the last; the
			// index table has one slot for each glyph in between.
			int start = (rangeInfo >> 8) & 0xFF, end = rangeInfo & 0xFF;
			
			short[] rangeIdx = new short[end - start + 1];
			int valueOff = 0;
			
			for (int i = 0; i < rangeCount; i++) {
				int info = r.readIndex();
				int count = info >> 8;
				// Each slot packs the offset of its entries in the low byte and their count above
				// it.
				rangeIdx[(info & 0xFF) - start] = (short) (valueOff | (count << 8));
				valueOff += count;
			}
			
			kernLen -= 2;
			short[] kernValues = new short[kernLen - rangeCount];
			r.readShortsInto(kernValues, 0, kernValues.length);
			
			this.rangeStart = start;
			this.rangeEnd = end;
			this.kerningIndex = rangeIdx;
			this.kerningValues = kernValues;
		}
		
		// Two shorts per glyph: the vertical offset, then the charMap entry.
		int glyphLen = r.readIndex();
		this.glyphIndex = new short[glyphLen * 2];
		r.readShortsInto(this.glyphIndex, 0, this.glyphIndex.length);
		
		String lower = "abcdefghijklmnopqrstuvwxyzëãõäüöňáéíóúàèìòùâêîôűěščřŕžýůňñďťľĺźśćńżïãõûçąęłşıœ";
		String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZËÃÕÄÜÖŇÁÉÍÓÚÀÈÌÒÙÂÊÎÔŰĚŠČŘŔŽÝŮŇÑĎŤĽĹŹŚĆŃŻÏÃÕÛÇĄĘŁŞIŒ";
		String lowerRus = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
		String upperRus = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
		
		// For non-Cyrillic fonts, upperRus and lowerRus are replaced by the Latin alphabets, so
		// the appends below add Latin letters first.
		if (cyr) {
			upper = upperRus;
			lower = lowerRus;
		} else {
			upperRus = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
			lowerRus = "abcdefghijklmnopqrstuvwxyz";
		}
		// These lists, accents included, pair lowercase and uppercase letters by position for the
		// case folding in glyphIndexOf.
		this.charSetLower = lower;
		this.charSetUpper = upper;
		
		IntBuffer p = new IntBuffer();
		
		// Append order fixes the glyph indices: uppercase, lowercase, Latin letters for other
		// languages, digits, custom text, then accents.
		if ((this.flags & 4) != 0) p.append(upperRus);
		if ((this.flags & 2) != 0) p.append(lowerRus);
		
		if (language != 0 && (this.flags & 8) != 0) {
			if ((this.flags & 4) != 0) p.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			if ((this.flags & 2) != 0) p.append("abcdefghijklmnopqrstuvwxyz");
		}
		
		if ((this.flags & 1) != 0) p.append("0123456789");
		
		p.append(this.text);
		
		// Indices from accentStart on are accented letters drawn as a base letter plus an overlay.
		this.accentStart = p.length;
		if ((this.flags & 0x10) != 0) {
			if ((this.flags & 4) != 0) p.append(
				"ËÃÕÄÜÖŇÁÉÍÓÚÀÈÌÒÙÂÊÎÔŰĚŠČŘŔŽÝŮŇÑĎŤĽĹŹŚĆŃŻÏÃÕÛ");
			// Accented uppercase sits in accentStart..lowerAccentStart-1, and lowercase follows.
			this.lowerAccentStart = p.length;
			if ((this.flags & 2) != 0) p.append(
				"ëãõäüöňáéíóúàèìòùâêîôűěščřŕžýůňñďťľĺźśćńżïãõû");
		}
		
		this.charSet = p.toString();
		// charMap is the default font's offsets array, indexed by the second short of each
		// glyphIndex pair.
		this.charMap = defaultFont.offsets;
	}
	
	@Override
	public final TextBuilder createBuilder() {
		// The texture is taken once from the default font, by the shape of the first glyph, and
		// its size normalises texture coordinates in addQuad.
		if (this.glyphPage == null) {
			SpriteSymbol def = defaultFont;
			int shapeIndex = this.glyphIndex[1];
			int shapeId = def.shapeIds[shapeIndex];
			var shapeBase = def.bases[shapeId];
			
			this.glyphPage = shapeBase.texture;
			this.texScaleW = this.glyphPage.width;
			this.texScaleH = this.glyphPage.height;
		}
		
		TextBatch batch = new TextBatch();
		batch.layout = this;
		batch.metrics = this;
		return batch;
	}
	
	public final int glyphIndexOf(char ch, boolean stripAccent) {
		// -2 marks a space, including the no-break space, and -1 a missing glyph.
		if (ch == ' ' || ch == '\u00A0') return -2;
		
		if (stripAccent) {
			int idx = this.charSetLower.indexOf(ch);
			// Case folding: a lowercase letter maps to the uppercase letter at the same position.
			if (idx != -1) ch = this.charSetUpper.charAt(idx);
		}
		
		int index = this.charSet.indexOf(ch);
		
		if (index == -1) return -1;
		if (index < this.accentStart) return index;
		
		String simplified;
		int simpleIdx, layered;
		
		// For an accented letter, its position within the accent block picks a base letter and an
		// overlay layer digit; the second uppercase entry, Ã, gives base A and layer 7.
		if (index < this.lowerAccentStart) {
			simpleIdx = index - this.accentStart;
			simplified = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU";
		} else {
			simpleIdx = index - this.lowerAccentStart;
			simplified = "eaoauonaeıouaeıouaeıouescrrzyunndtllzscnzıaou";
		}
		
		char simp = simplified.charAt(simpleIdx);
		// Overlay index is accentStart + layer; for example, layer 4 with accentStart 70 returns (74
		// << 16) | base.
		int layer = "477444200000111116666522220203272210000084776".charAt(simpleIdx) - '0';
		
		// High half: overlay glyph, low half: base letter
		return (this.accentStart + layer) << 16 | this.charSet.indexOf(simp);
	}
	
	/**
	 * Returns true only if every character, skipping code 12 with its following digit, has a glyph
	 * or is a space.
	 */
	@Override
	public final boolean canBreakAt(char[] data, int count) {
		int i = 0;
		boolean skipSpecial = (this.flags & 6) == 4;
		
		while (i < count) {
			char chr = data[0 + i++];
			
			if (chr == 12) i++;
			else if (glyphIndexOf(chr, skipSpecial) == -1) return false;
		}
		
		return true;
	}
	
	@Override
	public final int lineHeight() {
		return this.lineHeight;
	}
	
	@Override
	public final int descent() {
		return this.lineGap;
	}
	
	@Override
	public final int blankLineHeight() {
		return this.lineAdvance;
	}
	
	/**
	 * Sums, for each glyph, its charMap width plus letterSpacing plus kerning with the previous
	 * glyph; spaces add spaceAdvance and break kerning, missing glyphs add nothing, code 12 skips
	 * its color digit, and accented letters count by the width of their base letter.
	 */
	@Override
	public final int measureWidth(String val) {
		int len = val.length();
		if (len == 0) return 0;
		
		final int spaceW = this.spaceAdvance;
		// letterSpacing is extra spacing added after every glyph.
		final int letterSpacing = this.letterSpacing;
		final short[] sx = this.charMap;
		
		int width = 0, lastGlyphId = -1;
		boolean stripA = (this.flags & 6) == 4;
		
		int i = 0;
		while (i < len) {
			char chr = val.charAt(0 + i++);
			
			int glyphIndex, glyphId;
			
			if (chr == 12) i++;
			else if ((glyphIndex = this.glyphIndexOf(chr, stripA)) != -1) {
				if (glyphIndex == -2) {
					width += spaceW;
					lastGlyphId = -1;
				} else {
					glyphId = glyphIndex & 0xFFFF;
					width += sx[this.glyphIndex[1 + (glyphId * 2)] * 4 + 2] + letterSpacing;
					width += this.kerningAdjust(lastGlyphId, glyphId);
					lastGlyphId = glyphId;
				}
			}
		}
		
		return width;
	}
	
	/**
	 * Same sum as measureWidth over e characters starting at b; e is a count, not an end index.
	 */
	@Override
	public final int measureChars(char[] val, int b, int e) {
		if (e == 0) return 0;
		
		final int spaceW = this.spaceAdvance;
		final int letterSpacing = this.letterSpacing;
		final short[] sx = this.charMap;
		
		int width = 0, lastGlyphId = -1;
		boolean stripA = (this.flags & 6) == 4;
		
		int i = 0;
		while (i < e) {
			char chr = val[b + i++];
			
			int glyphIndex, glyphId;
			
			if (chr == 12) i++;
			else if ((glyphIndex = this.glyphIndexOf(chr, stripA)) != -1) {
				if (glyphIndex == -2) {
					width += spaceW;
					lastGlyphId = -1;
				} else {
					glyphId = glyphIndex & 0xFFFF;
					width += sx[this.glyphIndex[1 + (glyphId * 2)] * 4 + 2] + letterSpacing;
					width += this.kerningAdjust(lastGlyphId, glyphId);
					lastGlyphId = glyphId;
				}
			}
		}
		
		return width;
	}
	
	public final int kerningAdjust(int leftIndex, int rightIndex) {
		// Only left glyphs inside the kerning range have entries.
		if (leftIndex < this.rangeStart || leftIndex > this.rangeEnd) return 0;
		
		short range = this.kerningIndex[leftIndex - this.rangeStart];
		int entryCount = range >> 8;
		int entryOffset = range & 0xFF;
		
		for (int q = 0; q < entryCount; q++) {
			short src = this.kerningValues[entryOffset + q];
			// Each entry holds a signed amount in the high byte and the right glyph in the low
			// byte; with right glyph 5, 0x0305 returns -3 and 0xFE05 returns 2.
			int src0 = src >> 8;
			int src1 = src & 0xFF;
			
			if (src1 == rightIndex) return (-src0);
		}
		
		return 0;
	}
	
	public final void addQuad(GeometryData dst, int srcA,
			float offsetX, float offsetY, int tx, int ty, int tw, int th, int color) {
		// Texture coordinates are pixel coordinates divided by the page size: tx 64 and tw 16 on a
		// 256-wide page give 0.25 to 0.3125.
		float tx0 = (float) tx / this.texScaleW;
		float ty0 = (float) ty / this.texScaleH;
		float tx1 = (float) (tx + tw) / this.texScaleW;
		float ty1 = (float) (ty + th) / this.texScaleH;
		dst.addQuadPCT(srcA, offsetX, offsetY,
				offsetX + tw, offsetY + th, tx0, ty0, tx1, ty1, color);
	}
	
	// Scratch geometry shared by all text batches, grown as needed
	public static int cacheLimit;
	/**
	 * TextBatch releases this geometry and reinitialises it at a larger, 128-rounded size whenever
	 * a layout needs more vertices than cacheLimit, which starts at 0.
	 */
	public static GeometryData sharedGeometry;
	
}
