/*
 * Evaluates a keyframed curve with several values per keyframe. render reads the keyframe
 * positions xs and the packed values ys; sample clamps a position, finds its interval and writes
 * stride interpolated values into out. The interval it finds is kept in lastIndex, so each search
 * starts where the previous one ended.
 */
package app.geometry;

import app.logging.ParcelCodec;
import mojo.DataReader;
import mojo.PooledObject;

/**
 * Samples keyframed values along a curve
 */
public final class CurveSampler extends PooledObject
{
    public static final int[] scratch = new int[4];
    public int[] xs;
    public int[] ys;
    /**
     * Number of values per keyframe; keyframe k's values sit at ys[k*stride] to
     * ys[k*stride+stride-1].
     */
    public int stride;
    /**
     * Interpolation used by sample: 0 linear, 1 quadratic, 2 cubic, 3 step, 4 cosine ease; any
     * other value leaves out untouched.
     */
    public int mode;
    public int lastIndex;
    public int min, max;

    /**
     * Parses instance from data source
     */
    @Override
    public final void render(DataReader data) 
    {
        xs = data.readIntArray();
        ys = data.readIntArray();
        stride = data.readUnsignedByte();
        mode = data.readUnsignedByte();
        // Taking min and max from the first and last entries assumes xs is ascending with at least
        // two keys, since sample reads xs[index+1].
        min = xs[0];
        max = xs[xs.length-1];
    }

    /**
     * Interpolates the curve at a point
     * @param t position along the keyframes, clamped to their range (16.16 fixed)
     * @param out result
     */
    public final void sample(int t, int[] out) 
    {
        // locate interval between two keyframes
        t = Math.min( Math.max(t,min), max);
        int index = this.lastIndex;
        int hi = xs.length-1;
        // At or past max the last interval is used, so lin comes out as one at the final keyframe.
        if (t>=max)
            index = hi-1;
        else if (t>min)
        {
            // binary search, starting from the previously found interval
            int lo = 0;
            // Example: xs {0,10,20,30}, lastIndex 0, t 25: index moves to 1, then 2, and stops
            // because 20<=25<30.
            while (t<xs[index] || t>=xs[index+1])
            {
                if (t<xs[index])
                    hi = index;
                else
                    lo = index;
                index = (lo+hi)/2;
            }
        }
        else
            index = 0;
        // A later call with a nearby t usually passes the loop test at once.
        lastIndex = index;

        // choose algorithm for curve interpolation
        int lin = ParcelCodec.divFixed(t-xs[index] << 16, xs[index+1]-xs[index] << 16);
        // lin is how far t lies from xs[index] toward xs[index+1], as a fraction.
        if (mode==0) // linear
            for (int o=lastIndex*stride, i=0; i<stride; i++,o++)
            {
                int a = ys[o];
                int b = ys[stride+o];
                out[i] = a + ParcelCodec.mulFixed(lin,b-a);
            }
        else if (mode==1) // quadratic
            for (int end=(xs.length-1)*stride, o=lastIndex*stride, i=0; i<stride; i++,o++)
            {
                int a = ys[o];
                int b = ys[o+stride];
                // The index is capped at end so the lookahead stays inside ys on the last
                // interval.
                int c = ys[Math.min(end, o+stride*2)];
                int p = a + ParcelCodec.mulFixed(b-a, lin);
                int q = b + ParcelCodec.mulFixed(c-b, lin-65536);
                int k = ParcelCodec.mulFixed(lin,lin);
                out[i] = ParcelCodec.mulFixed(p,65536-k) + ParcelCodec.mulFixed(q,k);
            }
        else if (mode==2) // cubic
            for (int end=(xs.length-1)*stride, o=lastIndex*stride, i=0; i<stride; i++,o++)
            {
                int a = ys[o];
                int b = ys[o+stride];
                // Previous keyframe, floored at zero for the first interval.
                int c = ys[Math.max(0, o-stride)];
                int d = ys[Math.min(end, o+stride*2)];
                d -= b + c - a;
                out[i] = a + ParcelCodec.mulFixed(b-c, lin) + ParcelCodec.mulFixed(c-a-d, ParcelCodec.mulFixed(lin,lin)) +
                        ParcelCodec.mulFixed(ParcelCodec.mulFixed(d,lin),ParcelCodec.mulFixed(lin,lin));
            }
        else if (mode==3) // step
            for (int o=lastIndex*stride, i=0; i<stride; i++,o++)
                out[i] = ys[o];
        else if (mode==4) // cosine ease
            for (int o=lastIndex*stride, r=ParcelCodec.mulFixed(65536-ParcelCodec.sinFixed(102944-ParcelCodec.mulFixed(lin,205888)), 32768), i=0; i<stride; i++,o++)
            {
                // r is computed once from lin and used for every component, as lin is in linear
                // mode.
                int a = ys[o];
                int b = ys[o+stride];
                out[i] = a + ParcelCodec.mulFixed(r,b-a);
            }
    }
}
