/*
 * Prepares a repeating background. load loads two images, sets both wrap axes of each texture to
 * one GL mode and builds a one-quad mesh. setStretch derives a horizontal scale and a screen
 * offset from a stretch value. The mesh size and the scroll fields depend on textureA and the
 * screen height, so buildMesh has to run again when the screen size changes.
 */
package game;

import android.opengl.GLES20;

import app.codec.CodecUtil;
import app.geometry.FixedAffine2;
import mojo.Game;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Texture;
import mojo.VertexBuffer;

public final class ScrollingBackground extends SceneNode
{
	public Texture textureA;
	public Texture textureB;
	public VertexBuffer mesh;
	public int currentScroll;
	public int scrollStart;
	public int scrollLimit;
	public int scrollX;
	public int scrollSpan;
	public int screenOffset;
	public FixedAffine2 scrollMatrix = new FixedAffine2();
	
	public final void buildMesh()
	{
		int height = Game.height;
		int texW = textureA.width;
		int texH = textureA.height;
		int mod = texH - 1;
		// Rounds up how many texture heights cover the screen: height 600 and a texture height of
		// 256 give 3, so copies is 6.
		int div = (height + mod) / texH;
		GeometryData source = new GeometryData();
		source.init(4, 8194);
		int copies = 2 * div;
		float w = (float)(texW - 340) / texW;
		source.addQuadPT(0.0f, 340.0f, texW * copies, w, 1.0f, copies);
		if(mesh == null)
		{
			mesh = GlRenderer.createBuffer(4, 8194);
		}
		mesh.upload(source, 0, 0, 4);
		source.release();
		// scrollLimit is 4.0 and scrollSpan is the covered height, both in 16.16 fixed point; 3
		// rows of 256 give 768<<16.
		scrollLimit = 262144;
		int span = texH * div;
		scrollSpan = span << 16;
		scrollX = 0;
		scrollStart = scrollSpan;
		// currentScroll is zeroed so setStretch does not return early and recomputes for the
		// current screen width. A stored value of 0 still returns early.
		int remembered = currentScroll;
		currentScroll = 0;
		setStretch(remembered);
	}

	@Override
	public final void load()
	{
		Texture tex = CodecUtil.loadImage(75).texture;
		// The GL parameter is set only when the recorded wrapS differs. The field is updated
		// first, so later loads skip the GL call.
		if(tex.wrapS != 10497)
		{
			tex.wrapS = 10497;
			tex.bind();
			GLES20.glTexParameteri(3553, 10242, 10497);
			Texture.unbind();
		}
		if(tex.wrapT != 10497)
		{
			tex.wrapT = 10497;
			tex.bind();
			GLES20.glTexParameteri(3553, 10243, 10497);
			Texture.unbind();
		}
		textureA = tex;
		tex = CodecUtil.loadImage(76).texture;
		if(tex.wrapS != 10497)
		{
			tex.wrapS = 10497;
			tex.bind();
			GLES20.glTexParameteri(3553, 10242, 10497);
			Texture.unbind();
		}
		if(tex.wrapT != 10497)
		{
			tex.wrapT = 10497;
			tex.bind();
			GLES20.glTexParameteri(3553, 10243, 10497);
			Texture.unbind();
		}
		textureB = tex;
		buildMesh();
		setStretch(350);
	}
	
	public final void setStretch(int scaleValue)
	{
		if(currentScroll == scaleValue)
		{
			return;
		}
		currentScroll = scaleValue;
		int minThreshold = 248;
		int constant = 65536;
		// Values under 248 clamp to a scale of 1.0. For 350, 350<<16 / 248 gives 92490, about
		// 1.41, so the 340-wide strip spans 479 pixels, and on an 800-wide screen screenOffset
		// becomes 321<<16.
		int value = Math.max(scaleValue, minThreshold);
		int multiplier = value << 16;
		int scale = multiplier / minThreshold;
		scrollMatrix.setScale(scale, constant);
		int stripWidth = 340;
		int product = scale * stripWidth;
		int shifted = product >> 16;
		int screenWidth = Game.width;
		int delta = screenWidth - shifted;
		screenOffset = delta << 16;
	}

}
