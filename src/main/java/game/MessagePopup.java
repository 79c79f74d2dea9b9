/*
 * Plays a Message as a modal popup, one page at a time. showStep builds a vertical widget panel
 * for a page, or reuses its cached one. layoutView sizes and centres the panel and sets the
 * backdrop height. draw dims the screen, stretches sprite 24 to that height and paints the panel.
 * steps must be set before showStep or advance, and draw needs view from an earlier showStep.
 */
package game;

import app.cloud.MainMenuActivity;
import app.geometry.FixedAffine2;
import mojo.GlPrimitives;
import mojo.PooledObject;
import mojo.SpriteItem;
import widgets.Container;
import widgets.ImageView;
import widgets.Label;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.Spacer;

public final class MessagePopup extends PooledObject
{
	public Container view;
	public Message steps;
	/**
	 * Index into steps.items of the page being shown. advance increments it before checking the
	 * bounds.
	 */
	public int stepIndex;
	public boolean playing;
	/**
	 * Backdrop height in pixels, set by layoutView and read by draw.
	 */
	public int height;

	/**
	 * Moves to the next step and returns whether the sequence is still playing. Past the last step
	 * only playing is cleared, so view keeps showing the final step.
	 */
	public final boolean advance()
	{
		++this.stepIndex;
		if (this.stepIndex < this.steps.items.length)
			showStep(this.stepIndex);
		else
			this.playing = false;
		return this.playing;
	}

	public final void draw()
	{
		FixedAffine2 transform = VoiceManager.popupMatrix;
		// A translucent black quad (alpha 0xa0) over the whole screen dims the scene behind the
		// popup.
		GlPrimitives.drawQuad(0xa0000000, 0.0F, 0.0F, mojo.Game.width, mojo.Game.height);
		SpriteItem sprite = SpriteItem.obtain(24);
		// 16.16 fixed-point vertical stretch that makes the backdrop sprite this.height tall. For
		// example, height 300 on a 150-pixel sprite gives 0x20000 (2.0). The x scale stays 1.0.
		int scaleY = (this.height << 16) / sprite.height;
		transform.setScale(0x10000, scaleY);
		// The backdrop is centred horizontally by its own width and vertically by the stretched
		// height.
		int drawX = (mojo.Game.width - sprite.width) / 2;
		int drawY = (mojo.Game.height - this.height) / 2;
		sprite.applyTransform(drawX, drawY, 5, transform);
		this.view.paint();
	}

	/**
	 * Each step's panel is built once, stored on its MessagePage, and reused when the step is shown
	 * again.
	 */
	public final void showStep(int n)
	{
		MessagePage step = this.steps.items[n];
		if (step.cachedView == null)
		{
			Container panel = new Container();
			panel.layout = new LinearLayout2(0, 2);
			panel.margins = LayoutParams.FILL;
			for (int i = 0; i< step.elements.length; ++i)
			{
				TextEntry el = step.elements[i];
				switch (el.kind)
				{
					// Kinds 22 and 23 add labels styled by the header's end or start colour, font
					// and border. Kind 24 adds a spacer and kind 25 an image. Any other kind adds
					// nothing.
					case 22:
					{
						Label t = MainMenuActivity.addTextItem(step.header.endArgb, el.text, step.header.endFont, panel, step.header.topBorder);
						// Only a label that is not yet masked gets its cached width set to
						// Integer.MAX_VALUE and is marked dirty, so layout measures it again.
						if (!t.masked)
						{
							t.masked = true;
							t.cachedWidth = Integer.MAX_VALUE;
							t.dirty = true;
						}
						t.alignment = 16;
						break;
					}
					case 23:
					{
						Label t = MainMenuActivity.addTextItem(step.header.startArgb, el.text, step.header.startFont, panel, step.header.startBorder);
						if (!t.masked)
						{
							t.masked = true;
							t.cachedWidth = Integer.MAX_VALUE;
							t.dirty = true;
						}
						t.alignment = 16;
						break;
					}
					case 24:
					{
						Spacer sp = new Spacer();
						sp.margins = step.header.bottomBorder;
						panel.addChild(sp);
						break;
					}
					case 25:
					{
						ImageView iv = new ImageView();
						iv.margins = MainMenuActivity.getBorderGraphic(0, 3);
						iv.image = el.icon;
						iv.color = -1;
						panel.addChild(iv);
						break;
					}
				}
			}
			step.cachedView = panel;
		}
		this.view = step.cachedView;
		// Layout runs on every show, even for a cached panel, so its size follows the current
		// screen.
		layoutView();
	}

	/**
	 * Lays out twice: first across the full screen height to measure the content, then again at
	 * the measured height, centred. The backdrop height is content plus 32, with a minimum of 256.
	 * For example, content 100 gives 256 and content 300 gives 332.
	 */
	public final void layoutView()
	{
		if (this.view == null)
			return;
		SpriteItem sprite = SpriteItem.obtain(24);
		// The panel is 20 pixels narrower than the backdrop sprite and centred on the same axis,
		// leaving 10 pixels on each side.
		int w = sprite.width - 20;
		int left = (mojo.Game.width - w) / 2;
		this.view.setBounds(left, 0, w, mojo.Game.height);
		this.view.onResize();
		this.view.fitToChildren();
		int contentH = this.view.getHeight();
		this.height = Math.max(contentH + 32, 256);
		// The content is centred on its own height while the backdrop is centred on height. When
		// content plus 32 exceeds 256, this leaves 16 pixels above and 16 below.
		int top = (mojo.Game.height - contentH) / 2;
		this.view.setBounds(left, top, w, contentH);
	}
}
