package app.geometry;

import app.logging.ParcelCodec;
import mojo.Base;

/**
 * A 4x4 affine transform matrix in which allows
 * translations, rotations and scales.
 */
public final class FixedMatrix4 extends Base
{
    static
    {
        new FixedMatrix4();
        new FixedVector3();
        new FixedVector3();
        new FixedVector3();
    }
    
    /**
     * 16.16 fixed point, so 65536 is 1.0 and these defaults form the identity.
     */
    public int
        m00 = 65536, 
        m10, 
        m20, 
        m30, 
        m01, 
        m11 = 65536, 
        m21, 
        m31, 
        m02, 
        m12, 
        m22 = 65536, 
        m32, 
        m03, 
        m13, 
        m23,
        m33 = 65536;
	
    @Override
	public final boolean equals(Object o) 
	{
		// The cast comes before the null test. Another type throws ClassCastException, and null
		// passes the cast and returns false.
		FixedMatrix4 that = (FixedMatrix4)o;
		return that!=null && m00==that.m00 && m01==that.m01 && 
				m02==that.m02 && m03==that.m03 && m10==that.m10 && m11==that.m11 && 
				m12==that.m12 && m13==that.m13 && m20==that.m20 && 
              m21==that.m21 && m22==that.m22 && m23==that.m23 && 
              m30==that.m30 && m31==that.m31 && m32==that.m32 && m33==that.m33;
	}
	
    @Override
	public final int hashCode() 
	{
		long a = m00;
		long b = m01;
		long c = m02;
		long d = m03;
		long e = m10;
		long f = m11;
		long g = m12;
		long h = m13;
		long i = m20;
		long j = m21;
		long k = m22;
		long l = m23;
		long m = m30;
		long n = m31;
		long o = m32;
		long p = m33;
		// Each term is the entry itself when it is non-negative and its bitwise inverse when it is
		// negative.
		return   (int)(a ^ (a >> 32)) ^ (int)(b ^ (b >> 32)) ^
                (int)(c ^ (c >> 32)) ^ (int)(d ^ (d >> 32)) ^
                (int)(e ^ (e >> 32)) ^ (int)(f ^ (f >> 32)) ^
                (int)(g ^ (g >> 32)) ^ (int)(h ^ (h >> 32)) ^
                (int)(i ^ (i >> 32)) ^ (int)(j ^ (j >> 32)) ^
                (int)(k ^ (k >> 32)) ^ (int)(l ^ (l >> 32)) ^
                (int)(m ^ (m >> 32)) ^ (int)(n ^ (n >> 32)) ^
                (int)(o ^ (o >> 32)) ^ (int)(p ^ (p >> 32));
	}
	
    /**
     * Resets matrix to the identity transform
     */
	public final void reset() 
	{
		m00 = 65536; m01 = 0; m02 = 0; m03 = 0;
		m10 = 0; m11 = 65536; m12 = 0; m13 = 0;
		m20 = 0; m21 = 0; m22 = 65536; m23 = 0;
		m30 = 0; m31 = 0; m32 = 0; m33 = 65536;
	}
	
    /**
     * Applies a scale transform to the matrix
     * @param sx horizontal scale amount (16.16 fixed)
     * @param sy vertical scale amount (16.16 fixed)
     * @param sz depth scale amount (16.16 fixed)
     */
	public final void scale(int sx, int sy, int sz) 
	{
        // Right-multiplies by a scale, which scales the first three columns. Scale therefore acts
        // before the existing rotation, and the translation column m03..m23 is left alone.
        m00 = ParcelCodec.mulFixed(m00, sx);
        m01 = ParcelCodec.mulFixed(m01, sy);
        m02 = ParcelCodec.mulFixed(m02, sz);
        m10 = ParcelCodec.mulFixed(m10, sx);
        m11 = ParcelCodec.mulFixed(m11, sy);
        m12 = ParcelCodec.mulFixed(m12, sz);
        m20 = ParcelCodec.mulFixed(m20, sx);
        m21 = ParcelCodec.mulFixed(m21, sy);
        m22 = ParcelCodec.mulFixed(m22, sz);
	}
	
    /**
     * Applies a translation to the matrix
     * @param xo horizontal offset (16.16 fixed)
     * @param yo vertical offset (16.16 fixed)
     * @param zo depth offset (16.16 fixed)
     */
	public final void translate(int xo, int yo, int zo) 
	{
        // The offset passes through the current 3x3 part, so it moves in local space. With
        // m00=131072 (scale 2), xo=65536 adds 131072 to m03.
		int xn = ParcelCodec.mulFixed(m00, xo) + ParcelCodec.mulFixed(m01, yo) + ParcelCodec.mulFixed(m02, zo) + m03;
		int yn = ParcelCodec.mulFixed(m10, xo) + ParcelCodec.mulFixed(m11, yo) + ParcelCodec.mulFixed(m12, zo) + m13;
		int zn = ParcelCodec.mulFixed(m20, xo) + ParcelCodec.mulFixed(m21, yo) + ParcelCodec.mulFixed(m22, zo) + m23;
        // Written only after xn, yn and zn are computed, because all three read the old m03..m23.
        m03 = xn;
        m13 = yn;
        m23 = zn;
	}
	
	/**
	 * Resets matrix so that it defines a rotation transform
	 * about the Up vector
	 * @param angle angle in radians (16.16 fixed)
	 */
	public final void setRotation(int angle) 
	{
		// sine of (pi/2 - angle) gives the cosine
		int cos = ParcelCodec.sinFixed(102944 - angle);
		// Only the 3x3 part is rewritten. The translation and the bottom row stay as they were.
		int sin = ParcelCodec.sinFixed(angle);
		// Rotation about y. An angle of 102944 (pi/2) gives cos 0 and sin 65536, which maps the x
		// axis onto -z.
		m00 = cos;
		m01 = 0;
		m02 = sin;
		m10 = 0;
		m11 = 65536;
		m12 = 0;
		m20 = -sin;
		m21 = 0;
		m22 = cos;
	}
}
