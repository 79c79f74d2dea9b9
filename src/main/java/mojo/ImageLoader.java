/*
 * Uploads a decoded bitmap into a new four-channel texture and wraps that texture in a sprite;
 * nativeInit does nothing.
 */
package mojo;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

/**
 * Turns decoded images into textured sprites. Images are decoded with android BitmapFactory.
 */
public final class ImageLoader {
    public static void nativeInit() {
    }

    /**
     * Uploads bitmap into a new RGBA texture and returns a sprite covering all of it.
     */
    public SpriteItem load(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Texture texture = GlRenderer.createTexture(width, height, 4);
        texture.bind();
        // Copies the whole bitmap into mip level 0 at (0, 0) while the texture is bound. The
        // bitmap is recycled only afterwards, because the upload reads its pixels.
        GLUtils.texSubImage2D(3553, 0, 0, 0, bitmap);
        Texture.unbind();
        bitmap.recycle();
        SpriteItem sprite = new SpriteItem();
        sprite.update(0, 0, width, height, texture);
        return sprite;
    }
}
