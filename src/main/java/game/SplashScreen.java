package game;

import app.codec.CodecUtil;
import mojo.Activity;
import mojo.DataReader;
import mojo.Drawable;
import mojo.Game;
import mojo.GlRenderer;
import mojo.SpriteItem;

/**
 * Shows a sequence of images, cross-fading to the next one on key 13 or a touch.
 */
public final class SplashScreen extends Activity {

	/**	
	 * Ids of the frame images.
	 */
	public short[] frameIds;
	
	/**
	 * Sprite frames.
	 */
	public SpriteItem[] frames;
	
	/**
	 * Index of the frame.
	 */
	public int frameIndex;
	
	public boolean fading;
				
	/**	
	 * Value passed to {@code GlRenderer.clear} on each frame.
	 */
	public int clearColor;

	public int fadeAlpha;

	public SplashScreen () {
	}
	

	
	@Override
	public final void onDraw () {
		// The screen is cleared with clearColor before each frame is drawn.
		GlRenderer.clear(clearColor);
		if (fading) {
			int i = frameIndex;
			Drawable s1 = frames [i];
			// fading is only set when frameIndex + 1 < length, so i + 1 is valid.
			Drawable s2 = frames [i + 1];
			int a = 255 - fadeAlpha;
			// The alpha fills all four color bytes; the two frames get values that sum to 255, the
			// current frame fading out as the next one fades in.
			s1.color = a << 24 | a << 16 | a << 8 | a;
			s1.setPosition(Game.width / 2, Game.height / 2, 48);
			a = fadeAlpha;
			s2.color = a << 24 | a << 16 | a << 8 | a;
			s2.setPosition(Game.width / 2, Game.height / 2, 48);
			// In steps of 20 it passes 255 after 13 frames (0..240, then 260).
			fadeAlpha += 20;
			if (fadeAlpha >= 255) {
				frameIndex++;
				fading = false;
			}
		}
		else {
			Drawable s = frames [frameIndex];
			s.color = 0xffffffff;
			s.setPosition(Game.width / 2, Game.height / 2, 48);
		}
	}

	@Override
	public final void render (final DataReader buffer) {
		// The clear colour is optional and keeps its previous value when the bit is clear.
		if (buffer.readBit()) {
			clearColor = buffer.readInt();
		}
		frameIds = buffer.readShortArray();
		// The frames are only allocated here; onShow fills them, so onDraw needs onShow first.
		frames = new SpriteItem [frameIds.length];
	}

	@Override
	public final void onHide () {
		frameIndex = 0;
		for (int i = 0; i < frameIds.length; i++) {
			frames [i].dispose();
		}
	}


	@Override
	public final void onKeyPressed(int id) {
		// Ignored mid-fade. On the last frame it leaves the screen instead of fading.
		if (id == 13 && !fading) {
			if (frameIndex + 1 < frameIds.length) {
				fading = true;
				fadeAlpha = 0;
			}
			else {
				dispatchBack();
			}
		}
	}
	@Override
	public final void onPointerReleased (int x, int y) {
		if (!fading) {
			if (frameIndex + 1 < frameIds.length) {
				fading = true;
				fadeAlpha = 0;
			}
			else {
				dispatchBack();
			}
		}
	}

	@Override
	public final void onShow () {
		for (int i = 0; i < frameIds.length; i++) {
			frames [i] = CodecUtil.loadImage (frameIds [i]);
		}
		frameIndex = 0;
		fading = false;
	}
}
