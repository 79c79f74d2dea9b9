/*
 * Scene node that repeats a texture across the screen width as one triangle-strip quad and slides
 * it horizontally on each draw. load fetches the texture once per image index through a static
 * five-slot cache shared by all instances and sets both wrap modes to GL_REPEAT. rebuildGeometry
 * must run before draw, because it creates the mesh and sets tileSpan, which draw uses as a
 * modulus. resize triggers that rebuild.
 */
package game;

import android.opengl.GLES20;

import app.codec.CodecUtil;
import app.geometry.Matrix4F;
import mojo.DataReader;
import mojo.Game;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.RenderState;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * A scrolling tiled background image that scrolls horizontally.
 * The texture is tiled to fill the screen and scrolls by a fixed increment each frame.
 */
public final class TiledBackground extends SceneNode {

	public int textureIndex;
	public Texture texture;
	public int screenKey;
	public int tileSpan;
	public VertexBuffer mesh;
	public int scrollSpeed;
	/**
	 * scrollOffset and tileSpan are 16.16 fixed point.
	 */
	public int scrollOffset;
	public static Texture[] textureCache = new Texture[5];

	@Override
	public final void draw() {
		GlRenderer.setColor(-1);
		Texture tex = texture;
		GlRenderer.setTexture(tex);
		// offset the mesh by the scroll position, converted from 16.16 fixed point
		RenderState.flags |= 1;
		Matrix4F offset = RenderState.matrixStack;
		// The offset moves from -tileSpan up toward 0 pixels. With tileSpan 1444<<16 and speed
		// 2<<16, the strip is drawn at -1444, then -1442, and so on.
		offset.m03 = (scrollOffset - tileSpan) / 65536.0F;
		offset.m13 = 0 / 65536.0F;
		RenderState.matrix = offset;
		GlRenderer.setVertexBuffer(mesh, 0);
		GlRenderer.drawArrays(5, 0, 4);

		// Wrapping at tileSpan makes the jump land on a whole number of tiles, so the image lines
		// up and the loop looks seamless.
		scrollOffset = (scrollOffset + scrollSpeed) % tileSpan;
	}

	@Override
	public final void load() {
		if (texture == null) {
			// Image indexes map to cache slots starting at 57, so only five images can be cached.
			int slot = textureIndex - 57;
			Texture cached = textureCache[slot];
			if (cached == null) {
				cached = CodecUtil.loadImage(textureIndex).texture;
				// switch both wrap modes to repeat so the texture tiles
				if (cached.wrapS != 10497) {
					cached.wrapS = 10497;
					cached.bind();
					GLES20.glTexParameteri(3553, 10242, 10497);
					Texture.unbind();
				}
				if (cached.wrapT != 10497) {
					cached.wrapT = 10497;
					cached.bind();
					GLES20.glTexParameteri(3553, 10243, 10497);
					Texture.unbind();
				}
				textureCache[slot] = cached;
			}
			texture = cached;
		}
		// Each load restarts the scroll from zero, including when the texture is already present.
		scrollOffset = 0;
	}

	public final void rebuildGeometry() {
		int screenW = Game.width, screenH = Game.height + 2;
		// Width and height are packed into one key, so geometry is rebuilt only when the screen
		// size changes.
		int key = (screenW << 16) | screenH;
		if (screenKey == key) return;
		screenKey = key;
		// A tile is the texture scaled to the screen height. For a 1280x720 screen (722 here) and
		// a 512x256 texture, tileW = 1444, count = ceil(1280/1444) = 1, and tileSpan = 1444<<16.
		int tileW = screenH * texture.width / texture.height;
		int count = (screenW + tileW - 1) / tileW;
		tileSpan = count * tileW << 16;
		GeometryData geo = new GeometryData();
		geo.init(4, 8194);
		// The quad covers 2*count tiles, twice the span. Shifted left by up to tileSpan, it still
		// reaches past the screen's right edge.
		geo.addQuadPT(-1.0F, 2 * count * tileW, screenH, 0.0F, 2 * count, 1.0F);
		if (mesh == null) mesh = GlRenderer.createBuffer(4, 8194);
		mesh.upload(geo, 0, 0, 4);
		geo.release();
	}

	@Override
	public final void resize(int w, int h) {
		rebuildGeometry();
	}

	@Override
	public final void render(DataReader z) {
		super.render(z);
		// The scroll speed and texture index follow the base transform fields in the data, so the
		// read order must match.
		scrollSpeed = 2 * z.readInt() / 2;
		textureIndex = z.readIndex();
	}

}
