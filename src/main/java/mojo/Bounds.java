/*
 * Holds a rectangle as four integer edges and gives it value equality over those edges.
 */
package mojo;

public final class Bounds extends Base {
    public int left;
    public int top;
    public int right;
    public int bottom;
    
    @Override
    public final boolean equals(Object o) {
        boolean is_eql = true;
        // instanceof is false for null, so null and other types compare unequal.
        if (o instanceof Bounds) {
            Bounds b = (Bounds) o;
            if (this != b) {
                if (!(left == b.left 
                    && top == b.top 
                    && right == b.right 
                    && bottom == b.bottom
                ))
                    is_eql = false;
            }
        } else {
            is_eql = false;
        }
        return is_eql;
    }
}
