/*
 * Holds an integer x,y pair whose equality and hash depend only on the two values.
 */
package app.geometry;

import mojo.Base;

/**
 * A simple two-dimensional container
 */
public final class IntPair extends Base
{ 
    /** Horizontal value */
    public int x;
    
    /** Vertical value */
    public int y;
    
    @Override
    public final boolean equals(Object o) 
    {
        boolean result = o instanceof IntPair;
        if (!result)
            return false;
        result = x==((IntPair)o).x && y==((IntPair)o).y;
        return result;
    }
    
    @Override
    public final int hashCode() 
    {
        // Swapped pairs hash alike, and any pair with x equal to y hashes to 0.
        return x ^ y;
    }
}
