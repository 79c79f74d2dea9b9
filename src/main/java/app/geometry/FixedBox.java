package app.geometry;

/**
 * Bounds of a two-dimensional area or rectangle, as measured in 16-bit fixed-point notation
 */
public final class FixedBox 
{
    /** Left coordinate */
    public int left;
    
    /** Right coordinate */
    public int right;
    
    /** Top coordinate */
    public int top;
    
    /** Bottom coordinate */
    public int bottom;
    
    /** @return String description of the box */
	@Override
	public final String toString() 
	{
		// Divides by 65536 so each 16.16 value prints as a real number, e.g. 98304 prints as 1.5.
		return new StringBuilder().append("<Box ").append(left/65536f).append(",")
				.append(top/65536f).append(",").append(right/65536f).append(",")
				.append(bottom/65536f).append(">").toString();
	}
	
	/** @return Centre point in horizontal axis */
	public final int centerX() 
	{
		// Integer division truncates toward zero, so raw edges 1 and 2 give 1.
		return (left + right) / 2;
	}
	
    /** @return Centre point in vertical axis */
	public final int centerY() 
	{
		return (top + bottom) / 2;
	}
}
