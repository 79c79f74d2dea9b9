/*
 * Builds and draws the win/loss overlay: setResult fills the title, banner and value texts, sets
 * which rows show and computes totalHeight; draw then dims the screen, stretches a background to
 * that height and stacks the rows below the banner. draw uses the banner and texts set by
 * setResult, so setResult must run first.
 */
package game;

import app.core.IntBuffer;
import app.geometry.CurveSampler;
import app.geometry.FixedAffine2;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import mojo.Base;
import mojo.GlPrimitives;
import mojo.PooledObject;
import mojo.SpriteItem;

public final class ResultPanel extends PooledObject
{
	public int totalHeight;
	public boolean hasPower;
	public boolean hasBonus;
	public boolean hasXp;
	public SpriteItem banner;
	public TextBuilder titleText = TextMetrics.registry[3].createBuilder();
	public TextBuilder resultText;
	public TextBuilder powerLabel;
	public TextBuilder powerValue;
	public TextBuilder bonusLabel;
	public TextBuilder bonusValue;
	public TextBuilder xpLabel;
	public TextBuilder xpValue;
	public TextBuilder xpTitle;

	/**
	 * bonus is laid out once here; setResult changes only the bonus value.
	 */
	public ResultPanel(String bonus)
	{
		TextMetrics builder = TextMetrics.registry[0];
		this.resultText = builder.createBuilder();
		this.resultText.setColor(0xff37dfff);
		this.powerLabel = builder.createBuilder();
		this.powerLabel.setColor(0xffff5000);
		this.powerValue = builder.createBuilder();
		this.powerValue.setColor(0xffff5000);
		this.bonusLabel = builder.createBuilder();
		this.bonusLabel.setColor(0xffff9c00);
		this.bonusLabel.layoutString(0, bonus);
		this.bonusValue = builder.createBuilder();
		this.bonusValue.setColor(0xffff9c00);
		this.xpLabel = builder.createBuilder();
		this.xpLabel.setColor(0xff0078c8);
		this.xpLabel.layoutString(0, Base.NLS("EXPERIENCE GAINED"));
		this.xpValue = builder.createBuilder();
		this.xpValue.setColor(0xff37dfff);
		this.xpTitle = builder.createBuilder();
		this.xpTitle.setColor(0xff37dfff);
		this.xpTitle.layoutString(0, Base.NLS("XP"));
	}

	public final void draw()
	{
		FixedAffine2 transform = VoiceManager.popupMatrix;
		// A translucent black quad dims the whole screen behind the panel.
		GlPrimitives.drawQuad(0xa0000000, 0.0F, 0.0F, mojo.Game.width, mojo.Game.height);
		SpriteItem sprite = SpriteItem.obtain(24);
		// Stretches the background to totalHeight in 16.16: totalHeight 320 over a 256-pixel
		// sprite gives 81920, or 1.25.
		int scaleY = (this.totalHeight << 16) / sprite.height;
		transform.setScale(0x10000, scaleY);
		int drawX = (mojo.Game.width - sprite.width) / 2;
		int drawY = (mojo.Game.height - 256) / 2;
		sprite.applyTransform(drawX, drawY, 5, transform);
		// The title pulses: a curve from pooled slot 54 is sampled at the frame count modulo its
		// length and used as a uniform scale.
		CurveSampler amp = (CurveSampler) PooledObject.freePool[54];
		int baseFrequency = amp.max;
		int x = (mojo.Game.frameCount % baseFrequency);
		int[] resultArray = CurveSampler.scratch;
		amp.sample(x, resultArray);
		int val = resultArray[0];
		transform.scaleX = val;
		transform.skewX = 0;
		transform.skewY = 0;
		transform.scaleY = val;
		int cx = mojo.Game.width / 2;
		int cy = drawY - this.titleText.getHeight() / 2;
		this.titleText.applyTransform(cx, cy, 24, transform);
		cx = mojo.Game.width / 2;
		cy = drawY;
		this.banner.setPosition(cx, cy, 20);
		cy = drawY + (this.banner.height - 8);
		this.resultText.setPosition(cx, cy, 20);
		cy += this.resultText.getHeight();
		cy += 16;
		// Each shown row puts its label at drawX + 25 and its value at drawX + 420, then moves
		// down by a line plus 8.
		if (this.hasBonus)
		{
			this.bonusLabel.setPosition(drawX + 25, cy, 5);
			this.bonusValue.setPosition(drawX + 420, cy, 6);
			cy += this.bonusLabel.getHeight();
			cy += 8;
		}
		if (this.hasPower)
		{
			SpriteItem stat = SpriteItem.obtain(20);
			this.powerLabel.setPosition(drawX + 25, cy, 5);
			this.powerValue.setPosition(drawX + 420, cy, 6);
			cx = drawX + 420;
			cy += this.powerValue.getHeight() / 2;
			stat.setPosition(cx, cy, 33);
			cy -= this.powerValue.getHeight() / 2;
			cy += this.powerLabel.getHeight();
			cy += 8;
		}
		if (this.hasXp)
		{
			this.xpLabel.setPosition(drawX + 25, cy, 5);
			this.xpValue.setPosition(drawX + 420, cy, 6);
			cx = drawX + 420;
			cy += this.xpValue.getHeight() / 2;
			this.xpTitle.setPosition(cx + 4, cy, 33);
		}
	}

	/**
	 * Only positive values get a '+' prefix. Power and bonus rows show for any nonzero value, the
	 * XP row only for positive ones.
	 */
	public final void setResult(boolean won, String resultText, int power, int xp, int bonus)
	{
		int bannerId;
		if (won)
		{
			bannerId = 65;
			this.titleText.layoutString(0, Base.NLS("VICTORY!"));
			this.powerLabel.layoutString(0, Base.NLS("POWER GAINED"));
		}
		else
		{
			bannerId = 64;
			this.titleText.layoutString(0, Base.NLS("DEFEAT!"));
			this.powerLabel.layoutString(0, Base.NLS("POWER LOST"));
		}
		this.banner = SpriteItem.obtain(bannerId);
		this.resultText.layoutString(0, resultText);
		IntBuffer tmpBuf = VoiceManager.reelCache;
		this.hasPower = power != 0;
		tmpBuf.length = 0;
		if (power > 0)
			tmpBuf.appendChar('+');
		tmpBuf.appendInt(power);
		this.powerValue.layoutChars(tmpBuf.chars, tmpBuf.length, 0);
		this.hasBonus = bonus != 0;
		tmpBuf.length = 0;
		if (bonus > 0)
			tmpBuf.appendChar('+');
		tmpBuf.appendInt(bonus);
		this.bonusValue.layoutChars(tmpBuf.chars, tmpBuf.length, 0);
		this.hasXp = xp > 0;
		tmpBuf.length = 0;
		if (xp > 0)
			tmpBuf.appendChar('+');
		tmpBuf.appendInt(xp);
		this.xpValue.layoutChars(tmpBuf.chars, tmpBuf.length, 0);
		// Banner height plus 32 plus two result lines, plus a line and 8 per shown row, at least
		// 256; a 64 banner and 20-pixel lines with only power give 64 + 32 + 40 + 28 = 164, raised
		// to 256.
		this.totalHeight = (this.banner.height + 32) + this.resultText.getHeight() * 2;
		if (this.hasPower)
			this.totalHeight += this.resultText.getHeight() + 8;
		if (this.hasBonus)
			this.totalHeight += this.resultText.getHeight() + 8;
		if (this.hasXp)
			this.totalHeight += this.resultText.getHeight() + 8;
		this.totalHeight = Math.max(this.totalHeight, 256);
	}
}
