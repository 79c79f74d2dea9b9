package app.geometry;

/**
 * A four-component (x, y, z, w) value using floating points
 */
public final class Quaternion
{
    /** Horizontal component */
	public float x;
    
    /** Vertical component */
	public float y;
    
    /** Depth component */
	public float z;

    /** Real component */
	public float w;
	
    @Override
	public final String toString() 
	{
		return new StringBuilder().append("(x=").append(x).append(", y=").append(y).append(", z=").append(z).append(", w=").append(w)
				.append(")").toString();
	}
	
    @Override
	public final boolean equals(Object o) 
	{
		// Subclasses cannot occur because the class is final.
		return o instanceof Quaternion && (this==o || x==((Quaternion)o).x && y==((Quaternion)o).y &&
				z==((Quaternion)o).z && w==((Quaternion)o).w);
	}
	
    @Override
	public final int hashCode() 
	{
		// Components are XORed, so swapping any two of them leaves the hash unchanged.
		return Float.floatToIntBits(x) ^ Float.floatToIntBits(y) ^ Float.floatToIntBits(z) ^ Float.floatToIntBits(w);
	}
}
