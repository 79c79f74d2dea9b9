package game;

import app.text.layout.TextMetrics;
import mojo.SpriteItem;

/**
 * Holds five preallocated text rows and sizes a panel to fit the first count of them.
 */
public final class RowPanel
{
	public int totalHeight;
	public int rowCount;
	public TextLabel[] rows = new TextLabel[5];

	public RowPanel()
	{
		int i = 0;

		while (i < this.rows.length)
		{
			TextLabel row = new TextLabel();
			row.titleText = TextMetrics.registry[0].createBuilder();
			row.bodyText = TextMetrics.registry[0].createBuilder();
			row.footerText = TextMetrics.registry[0].createBuilder();
			row.labelText = TextMetrics.registry[0].createBuilder();
			this.rows[i] = row;
			++i;
		}

	}

	/**
	 * count must not exceed five. Each row adds its baseY plus 16, and the height is at least that
	 * of sprite 24.
	 */
	public final void layoutRows(int count)
	{
		this.rowCount = count;
		int y = 0;

		for (int i = 0; i < count; ++i)
			y += this.rows[i].baseY + 16;

		y += 16;
		this.totalHeight = y + 8;
		SpriteItem sprite = SpriteItem.obtain(24);
		this.totalHeight = Math.max(this.totalHeight, sprite.height);
	}
}
