/*
 * Bakes an animated sprite made of several items into textured quads, one run per frame, and later
 * draws those runs. Per-item state lives in the shared static matrixData. applyCurveSegment writes
 * keyframed values into it, computeMatrix turns it into float affine matrices along parent links,
 * and render depth-sorts the items, emits quads and optional path points, and records each frame's
 * run in runCache. A run is reused when shapeCache and a vertex comparison show the same quads.
 * currentSymbol must be set, and render must run, before drawPart, drawFirstPart, loadBounds or
 * setupDraw, since they read runCache and lastPart; static scratch objects are shared by every
 * instance and overwritten by each call.
 */
package graphics;

import app.core.IntHashMap;
import app.geometry.FixedAffine2;
import app.geometry.FixedBox;
import app.geometry.FloatBox;
import app.geometry.IntPair;
import app.geometry.Matrix2F;
import app.logging.ParcelCodec;
import mojo.Base;
import mojo.Drawable;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * An instance describes one animated group: itemCount items of ten ints from dataStart in
 * matrixData, and frameTotal frames whose runs start at tableStart in runCache.
 */
public final class DisplayItem extends Base
{

    /**
     * Symbol whose shape rectangles, texture sizes and bases are read by render, computeBounds and
     * setupDraw; it is not stored per instance, so it must point at the right symbol before each
     * of those calls.
     */
    public static SpriteSymbol currentSymbol;
    /**
     * Receives one byte per path-carrying item, its point count, written by render from the low 24
     * bits of fillRange.
     */
    public static byte[] fillPool;
    public static int fillSize;
    /**
     * Two ints per shape: the first packs the path origin x (high 16 bits) and y (low 16 bits),
     * the second packs a path point count (top 8 bits) and a start in transformedPoints (low 24
     * bits).
     */
    public static int[] colorTable;
    /**
     * Three ints per baked frame: quad count (top 8 bits) with starting vertex (low 24 bits), then
     * left/top and right/bottom bounds as signed 16-bit halves.
     */
    public static int[] runCache;
    /**
     * Ten ints per item: header (shape in low 16 bits, flags above, parent index in the top byte),
     * pivot x/y, ARGB colour, depth, scale x, scale y, angle in radians, translate y, translate x,
     * then curve count and start; depth, scales, angle and translations are 16.16 fixed point.
     */
    public static int[] matrixData;
    public static boolean visible = true;
    public static int[] groupRanges;
    /**
     * Key frame numbers of all curves; each curve's keys must be ascending from its key start,
     * because applyCurveSegment binary-searches them.
     */
    public static short[] edgeXs;
    /**
     * Curve values, one per key, in step with edgeXs.
     */
    public static int[] ratioTable;
    public static int[] lookupTable;
    /**
     * Three shorts per curve: header (key count in the low 8 bits, target property above), key
     * start in edgeXs, value start in ratioTable.
     */
    public static short[] pointData;
    /**
     * Curve numbers of each item, read from the start packed in slot 9 of its matrix record.
     */
    public static short[] pointIndices;
    /**
     * Index buffer used by every draw; drawPart passes six indices for each four-vertex quad.
     */
    public static VertexBuffer indexBuffer;
    public static VertexBuffer sharedVertexBuffer;
    /**
     * Raw path points, x then y as shorts, read from the start packed in colorTable.
     */
    public static short[] transformedPoints;
    public static int frameSize;
    /**
     * Per-frame fill records written by render from the low 24 bits of pointRange: path mask, four
     * bounds shorts, then transformed points.
     */
    public static short[] pointPool;
    public static int pointPoolSize;
    public static int matrixCount;
    /**
     * Largest quad count of any baked frame so far; render only ever raises it.
     */
    public static int maxRunLength;
    public static DisplayItem[] displayPool;
    /**
     * Number of frames render bakes; drawPart clamps later frames to the last one.
     */
    public short frameTotal;
    public short itemCount;
    public short shapeOffset;
    public short colorOffset;
    public short poolIndex;
    public short frameCount;
    /**
     * Base index (from shapeIds) of the last quad render emitted, or -1 if none was emitted;
     * setupDraw takes its texture from it.
     */
    public short lastPart;
    /**
     * First int of this group's item records in matrixData.
     */
    public int dataStart;
    public int fillRange;
    /**
     * Its low 24 bits give the start of this group's fill records in pointPool.
     */
    public int pointRange;
    public int color;
    /**
     * First int of this group's frame runs in runCache, three ints per frame.
     */
    public int tableStart;
    /**
     * Buffer that setupDraw binds together with the run's start offset.
     */
    public VertexBuffer vertexBuffer;
    /**
     * Maps a frame's quad hash to the runCache slot of the first frame baked with that hash; it is
     * static, so frames of different groups can match.
     */
    public static IntHashMap shapeCache;
    public static final FloatBox tmpRect = new FloatBox();
    /**
     * Scratch objects reused on every call; tmpBounds holds the result of computeBounds and
     * loadBounds until the next call.
     */
    public static final FixedBox tmpBounds = new FixedBox();
    public static final IntPair tmpTransform = new IntPair();
    public static final FixedAffine2 tmpRenderer = new FixedAffine2();
    /**
     * tmpAffineA receives the matrix built in render, while tmpAffineB holds the local matrix as
     * computeMatrix composes it with a parent.
     */
    public static final Matrix2F tmpAffineA = new Matrix2F();
    public static final Matrix2F tmpAffineB = new Matrix2F();
    /**
     * Counting-sort state for render: 15 buckets cover depths -7 to 7, and sortedOrder holds item
     * indices as bytes.
     */
    public static final int[] bucketCounts;
    public static final int[] bucketOffsets;
    public static final byte[] sortedOrder;

    static
    {
        new Matrix2F();
        bucketCounts = new int[15];
        bucketOffsets = new int[15];
        sortedOrder = new byte[128];
    }

    public DisplayItem()
    {
        // -1 stays until a colour is assigned, and setupDraw passes it to setColor.
        this.color = -1;
    }

    /**
     * groupRanges[index] packs a start (low 16 bits) and a count (high 16 bits) into lookupTable. Each
     * lookup entry packs a start and a length the same way. If the first start is 10 and the last
     * entry is start 20, length 5, the result is 20 + 5 - 10 = 15. The count must be at least 1.
     */
    public static int rangeLength( int index )
    {
        int range = groupRanges[index];
        int start = range & '\uffff';
        int first = lookupTable[start] & '\uffff';
        int last = lookupTable[start + ( range >> 16 ) - 1];
        int lastStart = last & '\uffff';
        int lastLength = last >> 16;
        return lastStart + lastLength - 1 - first + 1;
    }

    /**
     * Evaluates count curves, listed in pointIndices from start, at frame and writes each result
     * into item's record in matrixData, so the record holds that frame's pose. A frame at or
     * before the first key takes the first value, and one at or after the last key takes the last;
     * in between the value is linear, e.g. keys 0 and 10 with values 100 and 200 give 150 at frame
     * 5.
     */
    public final void applyCurveSegment( int item, int frame, int count, int start )
    {
        short[] keyFrames = edgeXs;
        int[] keyValues = ratioTable;
        short[] curves = pointData;
        short[] curveIndices = pointIndices;
        int[] matrices = matrixData;
        // Start of the item's ten-int record.
        int base = item * 10 + this.dataStart;

        for( int index = 0; index < count; ++index )
        {
            // Curves occupy three shorts each in pointData.
            int curve = ( curveIndices[start + index] & '\uffff' ) * 3;
            short header = curves[curve + 0];
            int keyStart = curves[curve + 1] & '\uffff';
            int valueStart = curves[curve + 2] & '\uffff';
            // The key count sits in the low byte; at least one key is needed, since the last key
            // is read at keyCount - 1.
            int keyCount = header & 255;
            short firstKey = keyFrames[keyStart];
            short lastKey = keyFrames[keyStart + keyCount - 1];
            int value;
            if( frame <= firstKey )
            {
                value = keyValues[valueStart];
            }
            else if( frame >= lastKey )
            {
                value = keyValues[valueStart + keyCount - 1];
            }
            else
            {
                // binary search for the key pair around the frame, then interpolate linearly
                int high = keyCount - 1;
                int low = 0;
                while( true )
                {
                    // Invariant: keyFrames[low] <= frame < keyFrames[high]; the loop ends once
                    // frame falls before the next key.
                    int middle = ( low + high ) / 2;
                    short key = keyFrames[keyStart + middle];
                    if( frame < key )
                    {
                        high = middle;
                    }
                    else
                    {
                        short nextKey = keyFrames[keyStart + middle + 1];
                        if( frame < nextKey )
                        {
                            int from = keyValues[valueStart + middle];
                            // The long product keeps a large frame offset times value difference
                            // from overflowing int before the division.
                            value = from + (int)( (long)( frame - key ) * ( keyValues[valueStart + middle + 1] - from ) / ( nextKey - key ) );
                            break;
                        }

                        low = middle;
                    }
                }
            }

            // The header's high bits pick the slot: 0 depth, 1 and 2 scale, 3 angle, 4 translate
            // x, 5 translate y, 6 to 9 one colour channel; other values are ignored.
            switch( header >> 8 )
            {
                case 0:
                    matrices[base + 3] = value;
                    break;
                case 1:
                    matrices[base + 4] = value;
                    break;
                case 2:
                    matrices[base + 5] = value;
                    break;
                case 3:
                    // Angle curves hold degrees, while the matrix record keeps radians.
                    matrices[base + 6] = ParcelCodec.degreesToRadians( value );
                    break;
                case 4:
                    matrices[base + 8] = value;
                    break;
                case 5:
                    matrices[base + 7] = value;
                    break;
                case 6:
                {
                    int colorSlot = base + 2;
                    // Channel curves are 16.16 fractions scaled to 0..255, e.g. 65536 gives 255
                    // and 32768 gives 127; the mask keeps the other three channels.
                    matrices[colorSlot] = value * 255 >> 16 << 24 | matrices[colorSlot] & 16777215;
                    break;
                }
                case 7:
                {
                    int colorSlot = base + 2;
                    // Same scaling, placed into bits 16 to 23.
                    matrices[colorSlot] = value * 255 >> 16 << 16 | matrices[colorSlot] & -16711681;
                    break;
                }
                case 8:
                {
                    int colorSlot = base + 2;
                    // Same scaling, placed into bits 8 to 15.
                    matrices[colorSlot] = value * 255 >> 16 << 8 | matrices[colorSlot] & -65281;
                    break;
                }
                case 9:
                {
                    int colorSlot = base + 2;
                    // Same scaling, placed into the low byte.
                    matrices[colorSlot] = value * 255 >> 16 << 0 | matrices[colorSlot] & -256;
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Bakes all frameTotal frames into quads in data from offset onward. It writes 3 runCache ints
     * per frame starting at tableStart and returns the next free vertex offset. A frame whose quads equal
     * an earlier frame's reuses those vertices.
     */
    public final int render( GeometryData data, int offset )
    {
        int[] colors = colorTable;
        int[] matrices = matrixData;
        int mask = this.fillRange;
        // A positive fillRange means path output. Its low 24 bits index fillPool, which gets one
        // count byte per part that has path points.
        boolean hasPaths = mask > 0;
        int pointTotal = 0;
        if( hasPaths )
        {
            byte[] bytes = fillPool;
            int target = mask & 16777215;
            int slot = this.dataStart;

            for( int item = 0; item < this.itemCount; ++item )
            {
                // Items with flag 16 have no path output, matching the pathFilter used in the draw
                // pass below.
                int header = matrices[slot + 0];
                if( ( header >> 16 & 16 ) == 0 )
                {
                    int pathCount = colors[( header & '\uffff' ) * 2 + 1] >> 24 & 255;
                    if( pathCount != 0 )
                    {
                        bytes[target] = (byte)pathCount;
                        target++;
                        pointTotal += pathCount;
                    }
                }

                slot += 10;
            }
        }

        SpriteSymbol symbol = currentSymbol;
        // scales holds texture width and height per base, shapeIds maps each shape to its base,
        // and offsets holds u, v, width and height per shape.
        short[] scales = symbol.scales;
        short[] shapeIds = symbol.shapeIds;
        short[] offsets = symbol.offsets;
        int[] crcTable = ParcelCodec.getCrcTable();
        int[] runs = runCache;
        short[] fill = pointPool;
        int flags = this.pointRange;
        int fillBase = flags & 16777215;
        // Per frame the fill record holds 1 mask short, 4 bounds shorts and 2 shorts per point,
        // the stride GameLoader reserves. The points counted above are the total, so 3 points take
        // 11 shorts.
        int fillStride = pointTotal * 2 + 5;
        int runSlot = this.tableStart;
        // Stays -1 if no quad is emitted in any frame.
        short lastShape = -1;

        for( int frame = 0; frame < this.frameTotal; ++frame )
        {
            int slot = this.dataStart;
            int depthBits = 0;

            for( int item = 0; item < this.itemCount; ++item )
            {
                // Curves are applied to every item before sorting, so depth, scale and colour
                // reflect this frame; this overwrites the shared records.
                int curveInfo = matrices[slot + 9];
                int curveCount = curveInfo >> 24 & 255;
                int curveStart = curveInfo & 16777215;
                if( curveCount > 0 )
                {
                    this.applyCurveSegment( item, frame, curveCount, curveStart );
                }

                // ORing all depths tests whether they are all zero without another pass.
                depthBits |= matrices[slot + 3];
                slot += 10;
            }

            // With every depth zero, items draw in index order.
            if( depthBits == 0 )
            {
                for( int item = 0; item < this.itemCount; ++item )
                {
                    sortedOrder[item] = (byte)item;
                }
            }
            else
            {
                // counting sort of the items by depth, buckets for depths -7 to 7
                int[] counts = bucketCounts;
                for( int bucket = 0; bucket < 15; ++bucket )
                {
                    counts[bucket] = 0;
                }

                slot = this.dataStart;
                for( int item = 0; item < this.itemCount; ++item )
                {
                    // The integer part of depth picks the bucket, e.g. depth 2.5 (163840) lands in
                    // bucket 9.
                    counts[( matrices[slot + 3] >> 16 ) + 7]++;
                    slot += 10;
                }

                int[] starts = bucketOffsets;
                starts[0] = 0;
                int total = 0;
                // Prefix sums turn counts into bucket starts, e.g. counts 2, 0, 3 give starts 0,
                // 2, 2.
                for( int bucket = 1; bucket < 15; ++bucket )
                {
                    total += counts[bucket - 1];
                    starts[bucket] = total;
                }

                slot = this.dataStart;
                for( int item = 0; item < this.itemCount; ++item )
                {
                    int bucket = ( matrices[slot + 3] >> 16 ) + 7;
                    // Filling buckets in index order keeps the sort stable, so items of equal
                    // depth keep their index order.
                    sortedOrder[starts[bucket]++] = (byte)item;
                    slot += 10;
                }
            }

            byte[] order = sortedOrder;
            int itemBase = this.dataStart;
            // Each frame owns one fill record of fillStride shorts; points start after the mask
            // and four bounds.
            int fillStart = frame * fillStride + fillBase;
            int fillPos = fillStart + 5;
            int quad = offset;
            int pathMask = 0;
            int pathIndex = -1;
            int hash = -1;

            for( int index = 0; index < this.itemCount; ++index )
            {
                byte item = order[index];
                int itemSlot = item * 10 + itemBase;
                int header = matrices[itemSlot + 0];
                int shape = header & '\uffff';
                int colorSlot = shape * 2;
                int itemFlags = header >> 16;
                // Flag 16 zeroes the path info, so such an item never writes points.
                int pathFilter = ( itemFlags & 16 ) == 0 ? -1 : 0;
                int pathInfo = colors[colorSlot + 1] & pathFilter;
                // pathIndex counts every item with path info in draw order, including items
                // skipped below, so mask bit positions follow that count.
                pathIndex += pathInfo != 0 ? 1 : 0;
                // Flag 128 hides the item, and a zero scale on either axis skips it too.
                if( ( itemFlags & 128 ) == 0 )
                {
                    int scaleX = matrices[itemSlot + 4];
                    int scaleY = matrices[itemSlot + 5];
                    if( scaleX != 0 && scaleY != 0 )
                    {
                        int origin = matrices[itemSlot + 1];
                        short pivotX = (short)( origin >> 16 );
                        short pivotY = (short)( origin & '\uffff' );
                        int pathCount = pathInfo >> 24 & 255;
                        int pathStart = pathInfo & 16777215;
                        Matrix2F matrix = null;
                        if( hasPaths && pathCount > 0 )
                        {
                            matrix = tmpAffineA;
                            this.computeMatrix( item, matrix );
                            int pathOrigin = colors[colorSlot + 0];
                            short[] points = transformedPoints;
                            // Path points are relative to the shape's path origin; shifting by
                            // origin minus pivot puts them in the same local space as the quad
                            // corners before the matrix applies.
                            int shiftX = (short)( pathOrigin >> 16 ) - pivotX;
                            int shiftY = (short)( pathOrigin & '\uffff' ) - pivotY;
                            float matrixScaleX = matrix.scaleX;
                            float matrixSkewX = matrix.skewX;
                            float matrixTranslateX = matrix.translateX;
                            float matrixSkewY = matrix.skewY;
                            float matrixScaleY = matrix.scaleY;
                            float matrixTranslateY = matrix.translateY;
                            int target = fillPos;

                            // transformed path points in 1/16 units
                            for( int point = 0; point < pathCount; ++point )
                            {
                                short rawX = points[pathStart + 0];
                                short rawY = points[pathStart + 1];
                                float pointX = rawX + shiftX;
                                float pointY = rawY + shiftY;
                                // x' = scaleX*x + skewX*y + translateX and y' = skewY*x + scaleY*y
                                // + translateY, the layout computeMatrix produces.
                                fill[target + 0] = (short)( (int)( ( matrixSkewX * pointY + matrixScaleX * pointX + matrixTranslateX ) * 16.0F ) );
                                fill[target + 1] = (short)( (int)( ( pointY * matrixScaleY + pointX * matrixSkewY + matrixTranslateY ) * 16.0F ) );
                                pathStart += 2;
                                target += 2;
                            }

                            fillPos += pathCount * 2;
                            pathMask |= 1 << pathIndex;
                        }

                        int color = matrices[itemSlot + 2];
                        // Only colours with nonzero alpha emit a quad; the matrix is built here if
                        // the path step did not already build it.
                        if( ( color & -16777216 ) != 0 )
                        {
                            if( matrix == null )
                            {
                                matrix = tmpAffineA;
                                this.computeMatrix( item, matrix );
                            }

                            int tint = Drawable.premultiplyColor( color, itemFlags & 1 );
                            int rect = shape * 4;
                            short texU = offsets[rect + 0];
                            short texV = offsets[rect + 1];
                            short width = offsets[rect + 2];
                            short height = offsets[rect + 3];
                            lastShape = shapeIds[shape];
                            int size = lastShape * 2;
                            short textureWidth = scales[size + 0];
                            short textureHeight = scales[size + 1];
                            // Corners run from minus pivot to minus pivot plus size, so the pivot
                            // sits at the local origin; UVs divide pixel offsets by the base
                            // texture size, e.g. u 32 and width 16 on a 128-wide texture give 0.25
                            // to 0.375.
                            int left = 0 - pivotX;
                            int top = 0 - pivotY;
                            float texWidth = textureWidth;
                            float texHeight = textureHeight;
                            data.addQuadMatrix( quad, matrix, left, top, left + width, top + height, texU / texWidth, texV / texHeight, ( texU + width ) / texWidth,
                                    ( texV + height ) / texHeight, tint );
                            // Each quad takes four vertices.
                            quad += 4;
                            // The hash chains shape, tint, pivot and the six matrix floats from a
                            // seed of -1, so frames with equal quads get equal hashes.
                            hash = hashStep( crcTable, hash, shape );
                            hash = hashStep( crcTable, hash, tint );
                            hash = hashStep( crcTable, hash, origin );
                            hash = hashStep( crcTable, hash, Float.floatToIntBits( matrix.scaleX ) );
                            hash = hashStep( crcTable, hash, Float.floatToIntBits( matrix.skewX ) );
                            hash = hashStep( crcTable, hash, Float.floatToIntBits( matrix.translateX ) );
                            hash = hashStep( crcTable, hash, Float.floatToIntBits( matrix.skewY ) );
                            hash = hashStep( crcTable, hash, Float.floatToIntBits( matrix.scaleY ) );
                            hash = hashStep( crcTable, hash, Float.floatToIntBits( matrix.translateY ) );
                        }
                    }
                }
            }

            if( hasPaths )
            {
                // Fill record layout: mask, then minX, minY, maxX, maxY, then points; the bounds
                // are left unwritten when the frame has no points.
                int boundsPos = fillStart + 1;
                fill[fillStart] = (short)pathMask;
                int first = boundsPos + 4;
                if( first < fillPos )
                {
                    int minX = fill[first];
                    int maxY = fill[first + 1];
                    int maxX = minX;
                    int minY = maxY;

                    for( int point = first + 2; point < fillPos; point += 2 )
                    {
                        short pointX = fill[point];
                        short pointY = fill[point + 1];
                        minX = Math.min( minX, pointX );
                        minY = Math.min( minY, pointY );
                        maxX = Math.max( maxX, pointX );
                        maxY = Math.max( maxY, pointY );
                    }

                    fill[boundsPos] = (short)minX;
                    fill[boundsPos + 1] = (short)minY;
                    fill[boundsPos + 2] = (short)maxX;
                    fill[boundsPos + 3] = (short)maxY;
                }
            }

            // quadSpan is this frame's vertex count; when it is zero, nothing is written at
            // runSlot.
            int quadSpan = quad - offset;
            if( quadSpan != 0 )
            {
                int quadCount = quadSpan / 4;
                maxRunLength = Math.max( quadCount, maxRunLength );
                IntHashMap map = shapeCache;
                int shared;
                // Key 0 marks an empty map slot, so a zero hash cannot be stored. All zero-hash
                // frames share the one run kept in zeroKeyValue instead.
                if( hash != 0 )
                {
                    // open addressing lookup of an earlier run with the same hash
                    map.ensureCapacity( map.size + 1 );
                    // The bucket comes from the non-negative hash; probing steps by probeStep
                    // until an empty key (0) or the same hash.
                    int bucket = ( 2147483647 & hash ) % map.tableLength;
                    int[] keys;
                    while( true )
                    {
                        keys = map.keys;
                        int key = keys[bucket];
                        if( key == 0 )
                        {
                            // Encoding the empty slot as -bucket - 1 keeps a miss negative even
                            // for bucket 0.
                            bucket = -bucket - 1;
                            break;
                        }

                        if( key == hash )
                        {
                            break;
                        }

                        bucket = ( bucket + map.probeStep ) % map.tableLength;
                    }

                    if( bucket >= 0 )
                    {
                        shared = map.values[bucket];
                    }
                    else
                    {
                        // On a miss the map records this frame's slot; the first slot stored for a
                        // hash stays, so a later frame with that hash but different vertices gets
                        // its own run without entering the map.
                        map.size++;
                        int free = -bucket - 1;
                        keys[free] = hash;
                        map.values[free] = runSlot;
                        shared = runSlot;
                    }
                }
                else
                {
                    if( map.hasZeroKey == 0 )
                    {
                        map.hasZeroKey = 1;
                        map.zeroKeyValue = runSlot;
                    }

                    shared = map.zeroKeyValue;
                }

                boolean reused = false;
                // A hash match is confirmed by comparing the quad count and the vertices before a
                // run is reused.
                if( shared != runSlot )
                {
                    int sharedInfo = runs[shared + 0];
                    int sharedCount = sharedInfo >> 24 & 255;
                    if( quadCount == sharedCount && data.isSameVertex( offset, ( sharedInfo & 16777215 ) + 0, sharedCount * 4 ) )
                    {
                        // identical quads: point this frame at the earlier run and drop the new vertices
                        int sharedTopLeft = runs[shared + 1];
                        int sharedBottomRight = runs[shared + 2];
                        runs[runSlot + 0] = sharedInfo;
                        runs[runSlot + 1] = sharedTopLeft;
                        runs[runSlot + 2] = sharedBottomRight;
                        reused = true;
                    }
                }

                // Without reuse, this frame's vertices stay and offset moves past them; with
                // reuse, offset stays, so the next frame writes over the duplicates.
                if( !reused )
                {
                    runs[runSlot + 0] = quadCount << 24 | 0 + offset;
                    FloatBox box = tmpRect;
                    data.getBounds( box, offset, quadSpan );
                    // Bounds are widened outward to whole units, e.g. 1.2..3.4 becomes 1..4, and
                    // packed as signed 16-bit halves.
                    int left = (int)Math.floor( box.left );
                    int top = (int)Math.floor( box.top );
                    int right = (int)Math.ceil( box.right );
                    int bottom = (int)Math.ceil( box.bottom );
                    runs[runSlot + 1] = left << 16 | top & '\uffff';
                    runs[runSlot + 2] = bottom & '\uffff' | right << 16;
                    offset = quad;
                }
            }

            // Each frame owns three runCache ints even when it drew nothing.
            runSlot += 3;
        }

        this.lastPart = lastShape;
        return offset;
    }

    /**
     * Draws count indices from vertex offset with this group's colour, the shared index buffer and
     * the texture of base lastPart, so every quad in the run uses that one texture.
     */
    public final void setupDraw( int offset, int count )
    {
        SpriteSymbol symbol = currentSymbol;
        short shape = this.lastPart;
        Texture texture = symbol.bases[shape].texture;
        GlRenderer.setColor( this.color );
        GlRenderer.setTexture( texture );
        GlRenderer.setIndexBuffer( indexBuffer );
        GlRenderer.setVertexBuffer( this.vertexBuffer, offset );
        GlRenderer.drawTriangles( count );
    }

    /**
     * Poses item at frame, then writes into tmpBounds the axis-aligned box, in 16.16, of its shape
     * rectangle under its own scale, rotation and translation; parent transforms are not applied.
     * For example, a 20 by 10 rectangle with pivot 0, unit scale and angle 0 gives 0..20 by 0..10.
     */
    public final void computeBounds( int frame, int item )
    {
        int[] matrices = matrixData;
        int slot = item * 10 + this.dataStart;
        int curveInfo = matrices[slot + 9];
        int curveCount = curveInfo >> 24 & 255;
        int curveStart = curveInfo & 16777215;
        if( curveCount > 0 )
        {
            this.applyCurveSegment( item, frame, curveCount, curveStart );
        }

        short[] offsets = currentSymbol.offsets;
        int shape = matrices[slot + 0] & '\uffff';
        int origin = matrices[slot + 1];
        int rect = shape * 4;
        short width = offsets[rect + 2];
        short height = offsets[rect + 3];
        int left = 0 - (short)( origin >> 16 );
        int top = 0 - (short)( 0xFFFF & origin );
        int right = width + left;
        int bottom = height + top;
        FixedAffine2 affine = tmpRenderer;
        int scaleX = matrices[slot + 4];
        int scaleY = matrices[slot + 5];
        int angle = matrices[slot + 6];
        int translateX = matrices[slot + 8];
        int translateY = matrices[slot + 7];
        // 102944 is pi / 2 in 16.16 fixed point
        affine.setRotation( ParcelCodec.sinFixed( 102944 - angle ), ParcelCodec.sinFixed( angle ), scaleX, scaleY );
        affine.translateX = translateX;
        affine.translateY = translateY;
        FixedBox bounds = tmpBounds;
        int fixedLeft = left << 16;
        int fixedTop = top << 16;
        int fixedRight = right << 16;
        int fixedBottom = bottom << 16;
        int affineScaleX = affine.scaleX;
        int affineSkewX = affine.skewX;
        int affineSkewY = affine.skewY;
        int affineScaleY = affine.scaleY;
        // The box is the transformed centre plus half extents made of absolute matrix terms times
        // the half sizes, which covers the rectangle at any rotation.
        int centerX = ( fixedLeft + fixedRight ) / 2;
        int centerY = ( fixedTop + fixedBottom ) / 2;
        int halfWidth = ( fixedRight - fixedLeft ) / 2;
        int halfHeight = ( fixedBottom - fixedTop ) / 2;
        int partX = ParcelCodec.mulFixed( affineScaleX, centerX );
        int worldX = ParcelCodec.mulFixed( affineSkewX, centerY ) + partX + translateX;
        int partY = ParcelCodec.mulFixed( affineSkewY, centerX );
        int worldY = ParcelCodec.mulFixed( affineScaleY, centerY ) + partY + translateY;
        int extentXa = Math.abs( ParcelCodec.mulFixed( affineScaleX, halfWidth ) );
        int extentX = Math.abs( ParcelCodec.mulFixed( affineSkewX, halfHeight ) ) + extentXa;
        int extentYa = Math.abs( ParcelCodec.mulFixed( affineSkewY, halfWidth ) );
        int extentY = Math.abs( ParcelCodec.mulFixed( affineScaleY, halfHeight ) ) + extentYa;
        bounds.left = worldX - extentX;
        bounds.top = worldY - extentY;
        bounds.right = worldX + extentX;
        bounds.bottom = worldY + extentY;
    }

    /**
     * Builds item's world matrix in matrix from its record. A root item (parent -1 in the header's
     * top byte) gets its scale, rotation and translation directly; otherwise the parent's matrix
     * is built recursively and multiplied by the local one, so every parent chain must end at a
     * root.
     */
    public final void computeMatrix( int item, Matrix2F matrix )
    {
        int[] matrices = matrixData;
        int slot = item * 10 + this.dataStart;
        int header = matrices[slot + 0];
        int parent = header >> 24;
        int flags = header >> 16;
        float scaleX = (float)matrices[slot + 4] / 65536.0F;
        float scaleY = (float)matrices[slot + 5] / 65536.0F;
        float angle = (float)matrices[slot + 6] / 65536.0F;
        float translateX = (float)matrices[slot + 8] / 65536.0F;
        float translateY = (float)matrices[slot + 7] / 65536.0F;
        float cos = (float)Math.cos( (double)angle );
        float sin = (float)Math.sin( (double)angle );
        if( parent == -1 )
        {
            matrix.set( scaleX, scaleY, cos, sin );
            matrix.translateX = translateX;
            matrix.translateY = translateY;
        }
        else
        {
            // parent matrix first, then this item's local transform on top
            this.computeMatrix( parent, matrix );
            Matrix2F local = tmpAffineB;
            local.set( scaleX, scaleY, cos, sin );
            local.translateX = translateX;
            local.translateY = translateY;
            float parentScaleX = matrix.scaleX;
            float localScaleX = local.scaleX;
            float parentSkewX = matrix.skewX;
            float localSkewY = local.skewY;
            // Parent times local: the linear parts multiply, and the local translation is mapped
            // through the parent, e.g. a parent scale of 2 turns a local translate x of 3 into 6
            // plus the parent's translate x.
            float newScaleX = parentSkewX * localSkewY + parentScaleX * localScaleX;
            float localSkewX = local.skewX;
            float localScaleY = local.scaleY;
            float newSkewX = parentSkewX * localScaleY + parentScaleX * localSkewX;
            float newTranslateX = parentSkewX * translateY + parentScaleX * translateX + matrix.translateX;
            float parentSkewY = matrix.skewY;
            float parentScaleY = matrix.scaleY;
            float newSkewY = localSkewY * parentScaleY + localScaleX * parentSkewY;
            float newScaleY = localScaleY * parentScaleY + localSkewX * parentSkewY;
            float newTranslateY = parentScaleY * translateY + parentSkewY * translateX + matrix.translateY;
            matrix.scaleX = newScaleX;
            matrix.skewX = newSkewX;
            matrix.translateX = newTranslateX;
            matrix.skewY = newSkewY;
            matrix.scaleY = newScaleY;
            matrix.translateY = newTranslateY;
            // Flags 32 and 64 drop parts of the inherited transform: 32 alone rebuilds from the
            // composed column lengths with the local rotation, 64 alone keeps the local scales
            // with the composed rotation from atan2, and both rebuild from the local scale and
            // rotation.
            if( ( flags & 96 ) != 0 )
            {
                if( ( flags & 64 ) == 0 )
                {
                    scaleX = (float)Math.sqrt( (double)( newSkewY * newSkewY + newScaleX * newScaleX ) );
                    float skewX = matrix.skewX;
                    float combinedScaleY = matrix.scaleY;
                    scaleY = (float)Math.sqrt( (double)( combinedScaleY * combinedScaleY + skewX * skewX ) );
                }
                else if( ( flags & 32 ) == 0 )
                {
                    double rotation = (float)Math.atan2( (double)-newSkewX, (double)newScaleY );
                    cos = (float)Math.cos( rotation );
                    sin = (float)Math.sin( rotation );
                }

                matrix.set( scaleX, scaleY, cos, sin );
            }

        }
    }

    /**
     * Table-driven CRC update over the four bytes of value, high byte first; render chains it to
     * fingerprint a frame.
     */
    public static int hashStep( int[] table, int hash, int value )
    {
        int step = hash >>> 8 ^ table[( value >> 24 ^ hash ) & 255];
        step = step >>> 8 ^ table[( value >> 16 ^ step ) & 255];
        step = step >>> 8 ^ table[( value >> 8 ^ step ) & 255];
        return table[( value >> 0 ^ step ) & 255] ^ step >>> 8;
    }

    /**
     * Draws frame's baked run under affine; frames past the end reuse the last run, and a run with
     * zero quads draws nothing. Each quad takes six indices, e.g. 3 quads draw 18.
     */
    public final void drawPart( int frame, FixedAffine2 affine )
    {
        int slot = Math.min( frame, this.frameTotal - 1 ) * 3 + this.tableStart;
        int info = runCache[slot + 0];
        int start = info & 16777215;
        int count = ( info >> 24 & 255 ) * 6;
        if( count == 0 )
        {
            return;
        }

        GlRenderer.setTransform2DFixed( affine );
        this.setupDraw( start, count );
    }

    /**
     * Draws only quad index of frame 0's run: its four vertices start index * 4 past the run start
     * and are drawn with six indices.
     */
    public final void drawFirstPart( int index, FixedAffine2 affine )
    {
        int slot = Math.min( 0, this.frameTotal - 1 ) * 3 + this.tableStart;
        int start = index * 4 + ( runCache[slot + 0] & 16777215 );
        GlRenderer.setTransform2DFixed( affine );
        this.setupDraw( start, 6 );
    }

    /**
     * Unpacks frame 0's bounds into tmpBounds as 16.16 values; the arithmetic shift and the short
     * cast keep signs, e.g. left -3 becomes -196608.
     */
    public final void loadBounds()
    {
        int slot = Math.min( 0, this.frameTotal - 1 ) * 3 + this.tableStart;
        int[] runs = runCache;
        int topLeft = runs[slot + 1];
        int bottomRight = runs[slot + 2];
        FixedBox bounds = tmpBounds;
        bounds.left = topLeft >> 16 << 16;
        bounds.top = (short)( topLeft & '\uffff' ) << 16;
        bounds.right = bottomRight >> 16 << 16;
        bounds.bottom = (short)( bottomRight & '\uffff' ) << 16;
    }
}
