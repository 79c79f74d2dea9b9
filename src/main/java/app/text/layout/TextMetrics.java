package app.text.layout;

import app.core.IntBuffer;
import graphics.SpriteSymbol;
import mojo.Bounds;
import mojo.PooledObject;

/**
 * Base for font metrics. measureWidth and wrapText reuse the static charBuffer, and measureBlock
 * returns the static sharedSize, so each call overwrites what the previous call left there.
 */
public abstract class TextMetrics extends PooledObject {

	public static final Bounds sharedSize = new Bounds();

	public static SpriteSymbol defaultFont;
	/**
	 * Indexed by the codes of the active FontEntry (see FontCatalog.findMetrics).
	 */
	public static TextMetrics[] registry;

	public abstract int lineHeight();

	/**
	 * Gets the amount that the height of a line of text this font is less than
	 * its actual height in pixels.
	 */
	public abstract int descent();

	/**
	 * Gets the height of an empty line.
	 */
	public abstract int blankLineHeight();

	/**
	 * Lowest character code before which a line may break without whitespace.
	 */
	public int maxWidth = 512;

	/**
	 * The buffer used for measuring strings. This allows allocations to be
	 * avoided in the case where splitting a line is necessary.
	 */
	public static final IntBuffer charBuffer = new IntBuffer(128);

	/**
	 * Clears the shared charBuffer, so any text a caller staged there is lost.
	 */
	public int measureWidth(final String line) {
		// Copy string into char buffer for use with other method.
		final IntBuffer charBuffer = TextMetrics.charBuffer;
		charBuffer.length = 0;
		charBuffer.append(line);
		return measureChars(charBuffer.chars, 0, charBuffer.length);
	}

	/**
	 * Gets width of the given character segment in pixels.
	 *
	 * @param chars  The character buffer containing the text to measure.
	 * @param offset The index of the first character in a substring to be
	 *               measured.
	 * @param count  The number of characters in the substring.
	 */
	public abstract int measureChars(char[] chars, int offset, int count);

	/**
	 * Measures the width and height of a multi-line string.
	 */
	public final Bounds measureBlock(final char[] chars, final int length) {
		final int lineHeight = lineHeight();
		final int descent = descent();
		final int blankLineHeight = blankLineHeight();
		// Text always starts at index 0, so the limit is just the length.
		final int limit = 0 + length;
		int lineStart = 0;
		int maxWidth = 0;
		int totalHeight = 0;
		// Newline-terminated lines add the full lineHeight and empty ones add blankLineHeight.
		// Only a last unterminated line loses the descent. With lineHeight 20, descent 4 and blank
		// 10, "ab\n\ncd" gives 20 + 10 + 16 = 46. Empty input gives 0 by 0.
		for (int i = 0; i < limit; ++i) {
			if ('\n' != chars[i])
				continue;
			if (i > lineStart) {
				totalHeight += lineHeight;
				maxWidth = Math.max(maxWidth, measureChars(chars, lineStart, i - lineStart));
			} else {
				totalHeight += blankLineHeight;
			}
			lineStart = i + 1;
		}
		if (limit > lineStart) {
			// Lines have height until the descent.
			totalHeight += lineHeight - descent;
			maxWidth = Math.max(maxWidth, measureChars(chars, lineStart, limit - lineStart));
		}
		// Only right and bottom are written; left and top keep whatever they held.
		sharedSize.right = maxWidth;
		sharedSize.bottom = totalHeight;
		return sharedSize;
	}

	/**
	 * Determines if it is OK to break the line at the given index.
	 */
	public boolean canBreakAt(final char[] chars, final int index) {
		return true;
	}

	public final String wrapText(final int maxWidth, final String string) {
		final int inputSize = string.length();
		// Each word adds at most one extra char (a space or a break) and consumes at least one
		// input char, so twice the input length bounds the output. Empty input yields "".
		final char[] buffer = new char[(inputSize + 0) * 2];
		int lineStart = 0;
		int inputPointer = 0;
		int bufferSize = 0;
		boolean hasEscapes = false;
		for (int lineWidth; ; ) {
			// Skip whitespace.
			boolean hasEscapes2 = false;
			boolean hasMixedSpaces = false;
			while (inputPointer < inputSize) {
				final char ch = string.charAt(inputPointer);
				// Control chars other than newline and '\f' are dropped, and only a plain space
				// causes a space to be emitted.
				if (ch > 32)
					break;
				hasMixedSpaces |= ' ' == ch;
				++inputPointer;
				if ('\n' == ch) {
					lineStart = ++bufferSize;
					buffer[lineStart - 1] = '\n';
				} else if ('\f' == ch) {
					hasEscapes2 = true;
					buffer[bufferSize++] = '\f';
					// An escape is always two chars: '\f' and one argument copied as is.
					buffer[bufferSize++] = string.charAt(inputPointer++);
				}
			}
			if (inputPointer >= inputSize)
				break;
			// Find words to emit onto the current line.
			int wordEnd = inputPointer + 1;
			// The word's first char is always taken, so every pass makes progress. Breaking before
			// a char needs it at or above both 512 and the maxWidth field and absent from the
			// listed chars.
			for (; wordEnd < inputSize; ++wordEnd) {
				final char ch = string.charAt(wordEnd);

				// Handle escape codes in the input, skipping their argument.
				if ('\f' == ch) {
					hasEscapes2 = true;
					// Skips the argument so it is never tested as a break point.
					++wordEnd;
					continue;
				}

				// Break at whitespace, or before a wide character that may start a line.
				if (ch <= 32 || ch >= 512 && ch >= this.maxWidth
						&& "\u3001\u30fd\u30fe\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b\u3002\u301c\u2014\u2026\u2025\u3033\u3034\u3035".indexOf(ch) == -1)
					break;
			}

			// Emit a single space for any spaces skipped before the word.
			int wordStart = bufferSize;
			// However many spaces were skipped, at most one is written.
			if (hasMixedSpaces) {
				buffer[wordStart++] = ' ';
			}
			string.getChars(inputPointer, wordEnd, buffer, wordStart);
			final int newSize = wordStart + (wordEnd - inputPointer);

			// See if the word will fit on the existing line.
			if (!hasEscapes && !hasEscapes2) {
				lineWidth = measureChars(buffer, lineStart, newSize - lineStart);
			} else {
				// Measure the line without its escape codes.
				final int measureSize = newSize - lineStart;
				// Escape pairs are stripped into the shared charBuffer before measuring, so escape
				// chars never count toward width.
				final IntBuffer charBuffer = TextMetrics.charBuffer;
				charBuffer.length = 0;
				charBuffer.ensureCapacity(measureSize);
				charBuffer.length = measureSize;
				final int limit = measureSize + lineStart;
				final char[] bufferChars = charBuffer.chars;
				int writeIndex = 0;
				for (int readIndex = lineStart; readIndex < limit; ++readIndex) {
					final char ch = buffer[readIndex];
					if ('\f' == ch) {
						++readIndex;
						continue;
					}
					bufferChars[writeIndex++] = ch;
				}
				charBuffer.ensureCapacity(writeIndex);
				charBuffer.length = writeIndex;
				lineWidth = measureChars(charBuffer.chars, 0, charBuffer.length);
			}
			if (lineWidth > maxWidth) {
				// The speculative copy with its leading space is overwritten. The word is recopied
				// after a new '\n' without the space.
				if (lineStart != bufferSize) {
					lineStart = ++bufferSize;
					buffer[lineStart - 1] = '\n';
				} else {
					// A word too long for an empty line stays on it.
					lineStart += wordEnd - inputPointer;
				}
				string.getChars(inputPointer, wordEnd, buffer, bufferSize);
				bufferSize += wordEnd - inputPointer;
				hasEscapes = false;
			} else {
				bufferSize = newSize;
			}
			hasEscapes |= hasEscapes2;

			inputPointer = wordEnd;
		}
		return new String(buffer, 0, bufferSize);
	}

	/**
	 * Creates a {@link TextBuilder} configured for rendering with this metrics.
	 */
	public abstract TextBuilder createBuilder();

}
