/*
 * Full-screen level-up popup; showLevel must run before draw, because draw reads the icon, the
 * texts and panelHeight that showLevel sets. draw dims the screen and stretches sprite 24
 * vertically to panelHeight. It then puts a title that pulses on curve 54 at the panel's top edge
 * and stacks the icon, name and body text below it. draw writes into the shared
 * VoiceManager.popupMatrix.
 */
package game;

import app.geometry.CurveSampler;
import app.geometry.FixedAffine2;
import mojo.Drawable;
import mojo.Game;
import mojo.GlPrimitives;
import mojo.PooledObject;
import mojo.SpriteItem;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;

/**
 * Full-screen "LEVEL UP!" panel: an animated title over a background sprite,
 * followed by an icon, a name and a wrapped description centered on screen.
 */
public final class LevelUpPanel extends PooledObject {

	public int panelHeight;
	public SpriteItem iconImage;
	public TextBuilder nameText;
	public TextBuilder bodyText;
	public TextBuilder titleText;

	public LevelUpPanel() {
		this.titleText = TextMetrics.registry[3].createBuilder();
		TextMetrics font = TextMetrics.registry[0];
		this.nameText = font.createBuilder();
		this.bodyText = font.createBuilder();
	}

	public final void draw() {
		FixedAffine2 scaleMatrix = VoiceManager.popupMatrix;
		GlPrimitives.drawQuad(-1610612736, 0.0f, 0.0f, Game.width, Game.height);
		Drawable iconDrawable = SpriteItem.obtain(24);
		// The vertical scale is 16.16 fixed point. A panelHeight of 300 over a sprite height of
		// 150 gives (300<<16)/150 = 131072, which is a scale of 2.0.
		scaleMatrix.setScale(65536, (this.panelHeight << 16) / iconDrawable.height);
		int x = (Game.width - iconDrawable.width) / 2;
		// The top edge is placed as if the panel were 256 tall. Since panelHeight is never below
		// 256, a taller panel extends further down.
		int y = (Game.height - 256) / 2;
		iconDrawable.applyTransform(x, y, 5, scaleMatrix);
		CurveSampler slide = (CurveSampler)PooledObject.freePool[54];
		// Game.frameCount drives curve 54, so the title scale pulses in a loop.
		int t = Game.frameCount % slide.max;
		int[] values = CurveSampler.scratch;
		slide.sample(t, values);
		// The sampled value is applied to both axes with zero skew, so the title scales uniformly.
		int scale = values[0];
		scaleMatrix.scaleX = scale;
		scaleMatrix.skewY = 0;
		scaleMatrix.skewX = 0;
		scaleMatrix.scaleY = scale;
		x = Game.width / 2;
		// Subtracting half the title height centres the title on the panel's top edge.
		int titleY = y - this.titleText.getHeight() / 2;
		this.titleText.applyTransform(x, titleY, 24, scaleMatrix);
		x = Game.width / 2;
		iconDrawable = this.iconImage;
		float drawX = (float)x;
		iconDrawable.setPosition(drawX, (float)y, 20);
		y += this.iconImage.height;
		this.nameText.setPosition(drawX, (float)y, 20);
		y += this.nameText.getHeight() + 20;
		this.bodyText.setPosition(drawX, (float)y, 20);
	}

	public final void showLevel(int category, String name, String description) {
		short iconId = GameTables.tileIds[category];
		int nameColor = GameTables.altPalette[category];
		int descColor = GameTables.altPalette2[category];
		this.titleText.layoutString(0, "LEVEL UP!");
		this.iconImage = SpriteItem.obtain(iconId);
		this.nameText.layoutString(0, name);
		this.nameText.setColor(nameColor);
		Drawable iconDrawable = SpriteItem.obtain(24);
		// The description is wrapped to the width of sprite 24 minus 16, so the body fits inside
		// the panel's width.
		String wrapped = this.bodyText.metrics.wrapText(iconDrawable.width - 16, description);
		this.bodyText.layoutString(16, wrapped);
		this.bodyText.setColor(descColor);
		// The panel height adds the icon, name and body heights, the 20-pixel gap that draw leaves
		// before the body, and 40 extra. For example 64+30+20+100+40 = 254, which the next line
		// raises to 256.
		this.panelHeight = this.iconImage.height + this.nameText.getHeight() + 20 + this.bodyText.getHeight() + 40;
		this.panelHeight = Math.max(this.panelHeight, 256);
	}

}
