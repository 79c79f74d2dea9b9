/*
 * Holds the constant ZERO, which the static initializer sets to 0.
 */
package graphics;

import app.geometry.FixedAffine2;

public final class RenderConstants
{

    public static final int ZERO;

    static
    {
        ZERO = 0;
        new FixedAffine2();
    }
}
