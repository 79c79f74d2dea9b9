/*
 * Lays out a labelled card. layout picks colors and two frame sprites by typeIndex, adds an
 * optional icon, sets the title and a wrapped body, and clears the two number fields. It then
 * stores the body height plus a margin in baseY. layoutWrapped fills the number fields from
 * integers through a shared char buffer.
 */
package game;

import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.Drawable;
import mojo.PooledObject;
import mojo.SpriteItem;
import app.core.IntBuffer;

public final class TextLabel extends PooledObject
{
	public int baseY;
	public SpriteItem leftSprite;
	public SpriteItem rightSprite;
	public SpriteItem iconSprite;
	public TextBuilder footerText;
	public TextBuilder bodyText;
	public TextBuilder labelText;
	public TextBuilder titleText;
	
	public final void layout(int typeIndex, String title, String body, int iconIndex)
	{
		int titleOffset = GameTables.mixedPalette[typeIndex];
		int bodyOffset = GameTables.darkPalette[typeIndex];
		int footerOffset = GameTables.greenPalette[typeIndex];
		int labelOffset = GameTables.redPalette[typeIndex];
		int leftId = GameTables.frameIndexA[typeIndex];
		int rightId = GameTables.frameIndexB[typeIndex];
		// Each builder takes its color from a different table at typeIndex, and labelText shares
		// the darkPalette value with the icon.
		titleText.setColor(titleOffset);
		labelText.setColor(bodyOffset);
		bodyText.setColor(footerOffset);
		footerText.setColor(labelOffset);
		leftSprite = SpriteItem.obtain(leftId);
		rightSprite = SpriteItem.obtain(rightId);
		iconSprite = null;
		// A negative iconIndex leaves iconSprite null; otherwise the sprite id is iconIndex + 15.
		if(iconIndex >= 0)
		{
			iconSprite = SpriteItem.obtain(iconIndex + 15);
			iconSprite.color = bodyOffset;
		}
		titleText.layoutString(0, title);
		String text = body == null ? "" : body;
		Drawable iconClipRef = SpriteItem.obtain(12);
		// The body wraps to the width of sprite 12 less 16 pixels, and a null body lays out as
		// empty text.
		int iconClipWidth = iconClipRef.width - 16;
		TextMetrics metrics = labelText.metrics;
		String wrapped = metrics.wrapText(iconClipWidth, text);
		labelText.layoutString(0, wrapped);
		bodyText.layoutString(0, "");
		footerText.layoutString(0, "");
		// baseY is the wrapped body height plus the height of sprite 12 plus 8 pixels.
		int iconClipHeight = iconClipRef.height + 8;
		baseY = labelText.getHeight() + iconClipHeight;
	}
	
	public final void layoutWrapped(int typeIndex, String title, String body, int iconIndex, int bodyNumber, int footerPrefix, int footerNumber)
	{
		layout(typeIndex, title, body, iconIndex);
		// reelCache is shared, so its length is reset before each use; a zero or negative number
		// leaves its cleared field empty.
		IntBuffer buf = VoiceManager.reelCache;
		if(bodyNumber > 0)
		{
			buf.length = 0;
			buf.appendInt(bodyNumber);
			TextBuilder target = bodyText;
			char[] data = buf.chars;
			int count = buf.length;
			target.layoutChars(data, count, 0);
		}
		if(footerNumber > 0)
		{
			buf.length = 0;
			// A prefix above 1 is written as a count: prefix 3 and number 20 give 3x20, while
			// prefix 1 gives just 20.
			if(footerPrefix > 1)
			{
				buf.appendInt(footerPrefix);
				buf.appendChar('x');
			}
			buf.appendInt(footerNumber);
			TextBuilder target = footerText;
			char[] data = buf.chars;
			int count = buf.length;
			target.layoutChars(data, count, 0);
		}
	}

}
