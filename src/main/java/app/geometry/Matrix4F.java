package app.geometry;

/**
 * A 4x4 matrix transform (using floating point values)
 */
public final class Matrix4F
{
    static
    {
        new Matrix4F();
    }
	
    /** Top-left matrix value */
	public float m00;
    
    /** Second-of-the-top, left-most matrix value */
	public float m10;
    
    /** Third-of-the-top, left-most matrix value */
	public float m20;
    
    /** Bottom, left-most matrix value */
	public float m30;
    
    /** Top, second-from-left matrix value */
	public float m01;
    
    /** Second-of-the-top, second-from-left matrix value */
	public float m11;
    
    /** Third-of-the-top, second-from-left matrix value */
	public float m21;
    
    /** Bottom, second-from-left matrix value */
	public float m31;
    
    /** Top, third-from-left matrix value */
	public float m02;
    
    /** Second-of-the-top, third-from-left matrix value */
	public float m12;
    
    /** Third-of-the-top, third-from-left matrix value */
	public float m22;
    
    /** Bottom, third-from-left matrix value */
	public float m32;
    
    /** Top, right-most matrix value */
	public float m03;
    
    /** Second-of-the-top, right-most matrix value */
	public float m13;
    
    /** Third-of-the-top, right-most matrix value */
	public float m23;
    
    /** Right-most, bottom matrix value */
	public float m33;
 
    // constructs the identity
    public Matrix4F() 
    {
		// All other fields default to 0, so this produces the identity.
		m00 = m11 = m22 = m33 = 1;
	}
    
    @Override
    public final String toString() 
    {
        // Prints row by row. In each name the first digit is the row and the second is the column.
        return new StringBuilder().append("[\n[").append(m00).append('\t').append(m01).append('\t')
            .append(m02).append('\t').append(m03).append("]\n[").append(m10).append('\t').append(m11)
        	.append('\t').append(m12).append('\t').append(m13).append("]\n[").append(m20).append('\t')
        	.append(m21).append('\t').append(m22).append('\t').append(m23).append("]\n[").append(m30)
        	.append('\t').append(m31).append('\t').append(m32).append('\t').append(m33).append("]\n]\n").toString();
	}
    
    @Override
	public final boolean equals(Object o) 
	{
		// instanceof is already false for null.
		if (o==null || !(o instanceof Matrix4F))
			return false;
		Matrix4F that = (Matrix4F)o;
		// Uses float ==, so 0.0 equals -0.0, and a matrix holding NaN is never equal to itself.
		return m00==that.m00 && m01==that.m01 && 
				m02==that.m02 && m03==that.m03 && m10==that.m10 && m11==that.m11 && 
				m12==that.m12 && m13==that.m13 && m20==that.m20 && 
                m21==that.m21 && m22==that.m22 && m23==that.m23 && 
                m30==that.m30 && m31==that.m31 && m32==that.m32 && m33==that.m33;
	}
    
    @Override
	public final int hashCode() 
	{
		// floatToIntBits maps every NaN to one bit pattern.
		long a = Float.floatToIntBits(m00);
		long b = Float.floatToIntBits(m01);
		long c = Float.floatToIntBits(m02);
		long d = Float.floatToIntBits(m03);
		long e = Float.floatToIntBits(m10);
		long f = Float.floatToIntBits(m11);
		long g = Float.floatToIntBits(m12);
		long h = Float.floatToIntBits(m13);
		long i = Float.floatToIntBits(m20);
		long j = Float.floatToIntBits(m21);
		long k = Float.floatToIntBits(m22);
		long l = Float.floatToIntBits(m23);
		long m = Float.floatToIntBits(m30);
		long n = Float.floatToIntBits(m31);
		long o = Float.floatToIntBits(m32);
		long p = Float.floatToIntBits(m33);
		// Each value is sign-extended to long. For a negative bit pattern, >>32 is -1 and inverts
		// the low 32 bits. For a non-negative one it is 0.
		return (int)((a ^ (a >> 32)) ^ (b ^ (b >> 32)) ^ (c ^ (c >> 32)) ^ 
				(d ^ (d >> 32)) ^ (e ^ (e >> 32)) ^ (f ^ (f >> 32)) ^ (g ^ (g >> 32)) ^
				(h ^ (h >> 32)) ^ (i ^ (i >> 32)) ^ (j ^ (j >> 32)) ^ (k ^ (k >> 32)) ^ 
				(l ^ (l >> 32)) ^ (m ^ (m >> 32)) ^ (n ^ (n >> 32)) ^ (o ^ (o >> 32)) ^ (p ^ (p >> 32)));
	}
}
