/*
 * ThreadLocal giving each thread its own Long, starting at zero.
 */
package util.counter;

public final class LongThreadLocal extends ThreadLocal
{

    @Override
    public final Object initialValue()
    {
        return Long.valueOf( 0L );
    }
}
