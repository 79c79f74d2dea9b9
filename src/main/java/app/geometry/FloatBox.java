package app.geometry;

/**
 * Bounds of a two-dimensional area or rectangle, as measured in floating points
 */
public final class FloatBox
{
    /** Left coordinate */
	public float left;
    
    /** Right coordinate */
	public float right;
    
    /** Top coordinate */
	public float top;
    
    /** Bottom coordinate */
	public float bottom;
    
	@Override
	public final String toString() 
	{
		// Prints left, top, right, bottom, which differs from the order the fields are declared
		// in.
		return new StringBuilder().append("<Box ").append(left).append(",")
				.append(top).append(",").append(right).append(",").append(bottom).append(">").toString();
	}
}
