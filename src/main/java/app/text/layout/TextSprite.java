/*
 * Holds one SpriteItem and the size it covers. layoutChars resets the size and frees the sprites
 * before it hands the chars to engine; init stores a texture and its size, and refresh acts only
 * once width is non-zero.
 */
package app.text.layout;

import mojo.SpriteItem;
import mojo.Texture;

import proguard.annotation.Keep;

/**
 * Text laid out into sprites by a {@link LineLayout}.
 */
public final class TextSprite extends TextBuilder {

	/**
	 * The sprites holding the laid-out text.
	 */
	public final SpriteItem surface = new SpriteItem();

	/**
	 * Releases the sprites.
	 */
	@Override
	public final void dispose() {
		surface.dispose();
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final int getColor() {
		return surface.color;
	}

	@Override
	public final void refresh() {
		// Width is 0 before layout and for empty text, so refresh is skipped then.
		if (0 == width)
			return;
		surface.refresh();
	}

	@Keep
	public void init(final Texture texture, final int width, final int height) {
		this.width = width;
		this.height = height;
		// The right bound equals the width, since the sprite starts at 0.
		this.boundsRight = width;
		// One sprite covers the whole area from 0,0 to width by height.
		surface.update(0, 0, width, height, texture);
	}

	/**
	 * Sets the colour the surface is drawn with.
	 */
	@Override
	public final void setColor(final int color) {
		surface.color = color;
	}

	@Override
	public final TextBuilder layoutChars(final char[] entity, final int length, final int maxWidth) {
		// Reset parameters while it is invalid.
		width = 0;
		// Width and height stay 0 when length is 0, so getWidth reports 0 and refresh does
		// nothing.
		height = 0;

		// Release used surfaces.
		surface.dispose();

		// Do nothing additional if no longer required.
		if (0 == length)
			return this;
		// engine must be set, which createBuilder does.
		engine.layoutText(this, entity, length, maxWidth);
		return this;
	}

	/**
	 * Measures and allocates the surfaces for the given character data.
	 */
	public LineLayout engine;

}
