package app.text.layout;

import app.core.IntBuffer;

/**
 * Lays out text into drawable sprites.
 */
public abstract class TextBuilder extends mojo.Drawable {

	/**
	 * Implemented by sub-classes to convert a layout with a given width into a
	 * set of surfaces for rendering directly to the screen.
	 */
	public abstract TextBuilder layoutChars(char[] entity, int length, int maxWidth);

	/**
	 * Creates a formatted builder that will be placed on the screen.
	 */
	public final TextBuilder layoutString(final int maxWidth, final String string) {
		// The text lives in the shared TextMetrics.charBuffer during layout. Anything that resets
		// that buffer, such as measureWidth or escape-aware wrapping, overwrites it.
		final IntBuffer charBuffer = TextMetrics.charBuffer;
		charBuffer.length = 0;
		charBuffer.append(string);
		return layoutChars(charBuffer.chars, charBuffer.length, maxWidth);
	}

	/**
	 * Lays out the text held in the given buffer.
	 */
	public final void layoutBuffer(final IntBuffer buffer, final int maxWidth) {
		layoutChars(buffer.chars, buffer.length, maxWidth);
	}

	/**
	 * When set, lines are measured only by their format segments.
	 */
	public int[] colors;

	public float boundsLeft;

	public float boundsTop;

	public float boundsRight;

	public TextMetrics metrics;

}
