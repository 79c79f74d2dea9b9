package app.text.layout;

import mojo.DataReader;
import mojo.Platform;

import proguard.annotation.Keep;

/**
 * This abstract class specifies how to measure text that will later be
 * rendered on-screen.
 */
public abstract class LineLayout extends TextMetrics {

	/**
	 * Font parameters of the selected entry; unset values default to 0 or 100.
	 */
	public int size;

	public int height;

	public int width;

	public int leading;

	public int offset;

	public int weight;

	@Override
	public final void render(final DataReader source) {
		// Read each parameter set; the first fitting one is kept.
		final String current = Platform.localeLanguage;
		final int count = source.readIndex();
		final int lastEntry = count - 1;
		for (int pos = 0; pos < count; ++pos) {

			// Read header for whether there is a language specific and
			// where there are extra parameters.
			final int state = source.readBits(6) << 1;
			String language = null;
			final int state2 = state >> 1;
			if ((state2 & 1) != 0) {
				language = source.readString();
			}

			int size = source.readByte();
			final int state3 = state2 >> 1;
			int leadingAdjust = (state3 & 1) != 0 ? source.readByte() : 0;
			final int state4 = state3 >> 1;
			int widthAdjust = (state4 & 1) != 0 ? source.readByte() : 100;
            final int state5 = state4 >> 1;
			int height = (state5 & 1) != 0 ? source.readByte() : 100;
            final int state6 = state5 >> 1;
			int heightOffset = (state6 & 1) != 0 ? source.readByte() : 0;
            final int state7 = state6 >> 1;
			int weight = 100;
			if ((state7 & 1) != 0) {
				weight = source.readUnsignedByte();
			}

			// Take the first entry without a language, matching it, or at the end of the list.
			if (this.size > 0 || (null != language && !Platform.equalsSafe(current, language) && lastEntry != pos))
				continue;
			this.size = size;
			this.leading = leadingAdjust;
			this.width = widthAdjust;
			this.height = height;
			this.offset = heightOffset;
			this.weight = weight;
		}
		// For "ko" and "ru", breaking before wide chars is disabled, because no char reaches
		// Integer.MAX_VALUE. Otherwise maxWidth is left as it was.
		should_use_fixed_width:
		if (null == current || !"ko".equals(current)) {
			if (null != current && "ru".equals(current))
				break should_use_fixed_width;
			return;
		}
		maxWidth = Integer.MAX_VALUE;
	}

	@Override
	public final TextBuilder createBuilder() {
		final TextSprite drawable = new TextSprite();
		drawable.metrics = this;
		drawable.engine = this;
		return drawable;
	}

	public int maxLineWidth;

	public int totalHeight;

	public int lineCount;

	public int segmentCount;

	public abstract void layoutText(TextSprite textLayout, char[] chars, int length, int maxWidth);

	@Keep
	public void updateLinesCache(TextSprite drawable, final char[] chars, int offset, final int length) {
		// Read metrics from the font.
		final int lineHeight = lineHeight();
		final int descent = descent();
		final int blankLineHeight = blankLineHeight();

		// Gather text measurements.
		final boolean hasColors = null != drawable.colors;
		// Line and segment arrays are reused and only their counts are reset.
		lineCount = 0;
		segmentCount = 0;
		final int end = offset + length;
		int w = offset;
		int formatCode = 0;
		int longest = 0;
		int blockHeight = 0;
		for (int i = offset; i < end; ++i) {
			if ('\n' != chars[i])
				continue;
			if (i > w) {
				final int result = measureSegments(hasColors, chars, w, i, formatCode);
				// The format code carries from one line into the next. Result packs code << 16 |
				// width, so code 3 with width 120 is 196728. Widths must stay below 65536.
				formatCode = result >> 16 & 255;
				final int segmentWidth = result & 0xffff;
				longest = Math.max(longest, segmentWidth);
				blockHeight += lineHeight;
			} else {
				// Blank lines still get a record, with width 0 and no segments.
				addLine(w, i, 0, 0);
				blockHeight += blankLineHeight;
			}
			w = i + 1;
		}
		if (end > w) {
			final int result = measureSegments(hasColors, chars, w, end, formatCode);
			final int segmentWidth = result & 0xffff;
			longest = Math.max(longest, segmentWidth);
			blockHeight += lineHeight;
		}

		// Lines have height up until the descent.
		maxLineWidth = longest;
		// The descent is taken off once, even when the text ends with a newline. For example, two
		// lines of 20 with descent 4 give 36.
		totalHeight = blockHeight - descent;
	}

	/**
	 * Lines, four ints each: start, end, width and segment count.
	 */
	public int[] lines = new int[64];

	/**
	 * Add line segment endpoint size array.
	 */
	public final void addSegment(final int start, final int end, final int width, final int formatCode) {
		// Four ints per entry; capacity doubles when full.
		if (4 * segmentCount >= segments.length) {
			final int[] array = new int[2 * segments.length];
			System.arraycopy(segments, 0, array, 0, segments.length);
			segments = array;
		}
		final int offset = 4 * segmentCount++;
		segments[offset] = start;
		segments[offset + 1] = end;
		segments[offset + 2] = width;
		segments[offset + 3] = formatCode;
	}

	public final void addLine(final int start, final int end, final int width, final int segmentCount) {
		if (4 * lineCount >= lines.length) {
			final int[] array = new int[2 * lines.length];
			System.arraycopy(lines, 0, array, 0, lines.length);
			lines = array;
		}
		final int offset = 4 * lineCount++;
		lines[offset] = start;
		lines[offset + 1] = end;
		lines[offset + 2] = width;
		lines[offset + 3] = segmentCount;
	}

	/**
	 * Emit segments for some part of a line.
	 */
	public final int measureSegments(final boolean hasColors, final char[] string, final int start, final int end, final int startCode) {
		int formatCode = startCode;
		int w = start;

		// Measure the whole line as one segment unless there are colors.
		int segmentCount = 0;
		int segmentWidth = 0;
		// Without colors, the whole line, escapes included, is one segment and the loop below
		// does nothing.
		if (false == hasColors) {
			segmentWidth = measureChars(string, start, end - start);
			addSegment(start, end, segmentWidth, formatCode);
			w = end;
			segmentCount = 1;
		}

		// Create line segments where format escapes encountered.
		while (w < end) {
			int escapeCodeIndex = -1;
			for (int i = w; i < end; ++i) {
				if ('\f' == string[i]) {
					escapeCodeIndex = i;
					break;
				}
			}
			if (-1 != escapeCodeIndex) {
				// Add a line segment up until the escape character.
				if (escapeCodeIndex > w) {
					final int width = measureChars(string, w, escapeCodeIndex - w);
					addSegment(w, escapeCodeIndex, width, formatCode);
					++segmentCount;
					segmentWidth += width;
				}
				// The argument char minus '0' is the format code, so '3' gives 3.
				formatCode = string[escapeCodeIndex + 1] - 48;
				w = escapeCodeIndex + 2;
			} else {
				final int width = measureChars(string, w, end - w);
				addSegment(w, end, width, formatCode);
				++segmentCount;
				segmentWidth += width;
				w = end;
			}
		}

		// Return this line's size.
		addLine(start, end, segmentWidth, segmentCount);
		return formatCode << 16 | segmentWidth;
	}

	/**
	 * Line segments, four ints each: start, end, width and format code.
	 */
	public int[] segments = new int[64];

}
