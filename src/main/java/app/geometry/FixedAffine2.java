package app.geometry;

import app.logging.ParcelCodec;
import mojo.Base;

/**
 * A 2D affine transform containing the following fields:
 * <table>
 *   <tr>
 *     <td>scaleX</td>
 *     <td>skewX</td>
 *     <td>translateX</td>
 *   </tr>
 *   <tr>
 *     <td>skewY</td>
 *     <td>scaleY</td>
 *     <td>translateY</td>
 *   </tr>
 *   <tr>
 *     <td>0</td>
 *     <td>0</td>
 *     <td>1</td>
 *   </tr>
 * </table>
 */
public final class FixedAffine2 extends Base
{
    static
    {
        new FixedAffine2();
    }
	
    /** Horizontal displacement (16.16 fixed) */
	public int translateX;
    
    /** Vertical displacement (16.16 fixed) */
	public int translateY;
    
    /** Horizontal scale amount (16.16 fixed) */
	public int scaleX = 65536;
    
    /** Vertical scale amount (16.16 fixed) */
	public int scaleY = 65536;
    
    /** Horizontal skew amount (16.16 fixed) */
	public int skewX;
    
    /** Vertical skew amount (16.16 fixed) */
	public int skewY;
    
    @Override
	public final boolean equals(Object o) 
	{
		// instanceof rules out null, so a null argument returns false.
		return o instanceof FixedAffine2 && 
                scaleX==((FixedAffine2)o).scaleX && skewX==((FixedAffine2)o).skewX && 
                translateX==((FixedAffine2)o).translateX && skewY==((FixedAffine2)o).skewY &&
                scaleY==((FixedAffine2)o).scaleY && translateY==((FixedAffine2)o).translateY;
	}
	
    /**
     * Displaces the transform by the given amount
     * @param x horizontal amount (16.16 fixed)
     * @param y vertical amount (16.16 fixed)
     */
	public final void translate(int x, int y) 
	{
        // The offset goes through the 2x2 part first, so it moves in transformed space. With
        // scaleX=131072, x=65536 adds 131072 to translateX.
        translateX = ParcelCodec.mulFixed(scaleX,x) + ParcelCodec.mulFixed(skewX,y) + translateX;
        // Neither line changes the 2x2 fields, so the two updates are independent of each other's
        // order.
        translateY = ParcelCodec.mulFixed(skewY,x) + ParcelCodec.mulFixed(scaleY,y) + translateY;
	}	
	
    /**
     * Reverts the transform to identity
     */
	public final void reset()
	{
		scaleX = 65536;
        skewX = 0;
        translateX = 0;
        skewY = 0;
        scaleY = 65536;
        translateY = 0;
	}

    /**
     * Rotates the matrix
     * @param c angle cosine (16.16 fixed)
     * @param s angle sine (16.16 fixed)
     * @param sx horizontal scale amount (16.16 fixed)
     * @param sy vertical scale amount (16.16 fixed)
     */
	public final void setRotation(int c, int s, int sx, int sy)
	{
		// Matches the class table. The first column is (c, s)*sx and the second is (-s, c)*sy.
		// c=65536 and s=0 give a plain scale. Translation is kept.
		this.scaleX = ParcelCodec.mulFixed(c,sx);
        this.skewX = ParcelCodec.mulFixed(-s,sy);
        this.skewY = ParcelCodec.mulFixed(s,sx);
        this.scaleY = ParcelCodec.mulFixed(c,sy);
	}
	
    /**
     * Scales the matrix
     * @param sx horizontal scale amount (16.16 fixed)
     * @param sy vertical scale amount (16.16 fixed)
     */
	public final void setScale(int sx, int sy) 
	{
        // Clearing skew drops any rotation set earlier, while translation is kept.
        this.scaleX = sx;
        this.skewX = 0;
        this.skewY = 0;
        this.scaleY = sy;
	}
}
