package app.geometry;

import mojo.Base;

/**
 * A vector of three fixed-point numbers
 */
public final class FixedVector3 extends Base
{
    static
    {
        // Builds the zero vector and the six unit axis vectors, where 65536 is 1.0. None of them
        // is kept.
        new FixedVector3(0, 0, 0);
        new FixedVector3(65536, 0, 0);
        new FixedVector3(0, 65536, 0);
        new FixedVector3(0, 0, 65536);
        new FixedVector3(-65536, 0, 0);
        new FixedVector3(0, -65536, 0);
        new FixedVector3(0, 0, -65536);
    }
    
    /** Value for horizontal component */
    public int x;
    
    /** Value for vertical component */
    public int y;
    
    /** Value for depth component */
    public int z;
    
    /** Constructs an empty vector */
    public FixedVector3() 
    {
        
    }
    
    /**
     * Constructs a vector with the given component values
     * @param x horizontal value
     * @param y vertical value
     * @param z depth value
     */
    public FixedVector3(int x, int y, int z) 
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    @Override
    public final boolean equals(Object o) 
    {
        boolean result = o instanceof FixedVector3;
        if (!result)
            return false;
        result = x==((FixedVector3)o).x && y==((FixedVector3)o).y && z==((FixedVector3)o).z;
        return result;
    }
    
    @Override
    public final int hashCode() 
    {
        // Permuted components collide, e.g. (65536,0,0) and (0,65536,0) both hash to 65536.
        return x ^ y ^ z;
    }
}
