package game;

import mojo.DataReader;
import mojo.PooledObject;
import app.text.layout.TextMetrics;
import widgets.LayoutParams;

/**
 * Two fonts with colors and border widths read from data, plus layout params padded by those widths.
 * Widths are read as percentages of the font's line height.
 */
public final class BorderStyle extends PooledObject {

	public TextMetrics startFont;
	public LayoutParams topBorder, startBorder, bottomBorder;
	public int startArgb, startBorderWidth;
	public TextMetrics endFont;
	public int endArgb, endBorderWidth, bottomBorderWidth;

	@Override
	public final void render(DataReader z) {
		startFont = TextMetrics.registry[z.readIndex()];
		// The alpha byte is forced to opaque, so any alpha in the data is ignored.
		startArgb = z.readInt() | 0xff000000;
		// The width is stored as a percent of line height and truncated, e.g. 50 with a 24-pixel
		// line height gives 12.
		startBorderWidth = z.readIndex() * startFont.lineHeight() / 100;

		// The read order is the data layout: start font, color, width, then end font, color and
		// two widths.
		endFont = TextMetrics.registry[z.readIndex()];
		endArgb = z.readInt() | 0xff000000;
		endBorderWidth = z.readIndex() * endFont.lineHeight() / 100;
		bottomBorderWidth = z.readIndex() * endFont.lineHeight() / 100;

		LayoutParams borderParams = LayoutParams.withGravity(0, 3);
		// topBorder takes its padding from the end font's width, not the start font's.
		borderParams.paddingLeft = borderParams.paddingRight = endBorderWidth;
		topBorder = borderParams;

		borderParams = LayoutParams.withGravity(0, 3);
		borderParams.paddingLeft = borderParams.paddingRight = startBorderWidth;
		startBorder = borderParams;

		borderParams = LayoutParams.withGravity(0, 3);
		borderParams.paddingLeft = borderParams.paddingRight = bottomBorderWidth;
		bottomBorder = borderParams;
	}

}
