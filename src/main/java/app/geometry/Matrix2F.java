package app.geometry;

import mojo.Base;

/**
 * The affine transform consists of 2D translation, rotation, scaling and skewing
 */
public final class Matrix2F extends Base
{
    static
    {
        new Matrix2F();
    }
	
    /** Horizontal displacement */
	public float translateX;
    
    /** Vertical displacement */
	public float translateY;
    
    /** Horizontal scaling */ 
	public float scaleX = 1;
    
    /** Vertical scaling */
	public float scaleY = 1;
    
    /** Horizontal skewing */
	public float skewX;
    
    /** Vertical skewing */
	public float skewY;
	
    /**
     * Sets the matrix
     * @param sx horizontal scaling
     * @param sy vertical scaling
     * @param cos rotation cosine value
     * @param sin rotation sine value
     */
	public final void set(float sx, float sy, float cos, float sin)
	{
		// Scales the rotation's columns by sx and sy. With cos=1 and sin=0 this is a pure scale,
		// and translation is untouched.
		scaleX = sx*cos;
        skewX = -sy*sin;
        skewY = sx*sin;
        scaleY = sy*cos;
	}
	
    @Override
	public final boolean equals(Object o) 
	{
		// instanceof already excludes null. float == makes 0.0 equal -0.0.
		return o instanceof Matrix2F && 
                scaleX==((Matrix2F)o).scaleX && skewX==((Matrix2F)o).skewX && 
                translateX==((Matrix2F)o).translateX && skewY==((Matrix2F)o).skewY &&
                scaleY==((Matrix2F)o).scaleY && translateY==((Matrix2F)o).translateY;
	}
	
    @Override
	public final int hashCode() 
	{
		// Bits are sign-extended to long, so each >>32 term is 0 or -1.
		long a = Float.floatToIntBits(scaleX);
		long b = Float.floatToIntBits(skewX);
		long c = Float.floatToIntBits(translateX);
		long d = Float.floatToIntBits(skewY);
		long e = Float.floatToIntBits(scaleY);
		long f = Float.floatToIntBits(translateY);
		// the two translateX terms cancel each other out
		return (int)(a ^ (a >> 32)) ^ (int)(b ^ (b >> 32)) ^ (int)(c ^ (c >> 32)) ^ (int)(c ^ (c >> 32)) ^ 
				(int)(d ^ (d >> 32)) ^ (int)(e ^ (e >> 32)) ^ (int)(f ^ (f >> 32));
	}
}
