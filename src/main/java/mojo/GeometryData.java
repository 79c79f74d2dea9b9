/*
 * Writes vertices or 16-bit indices straight into a native-order direct ByteBuffer of count ×
 * stride bytes, so VertexBuffer.upload can take it as is. init must run first: it fixes the
 * layout, derives the stride and the byte offsets of the colour and texture slots, and allocates
 * the buffer. Every quad builder goes through putVertex, which writes the position and then only
 * the attributes the layout has. addQuads and addIndex fill an index buffer (layout 0) whose
 * entries point at those quads.
 */
package mojo;

import app.geometry.FloatBox;
import app.geometry.Matrix2F;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CPU-side staging of vertices or u16 indices for VertexBuffer.upload. The layout follows
 * VertexBuffer: slot 0 float2 position, slot 1 ubyte4 colour, slot 3 float2 texture coordinate;
 * layout 0 holds indices. Quads are four vertices in triangle-strip order: top-left, top-right,
 * bottom-left, bottom-right.
 */
public final class GeometryData {
    /**
     * Element i starts at byte i × stride. All reads and writes use absolute indices, so the
     * position that resize's bulk copy leaves behind does not matter.
     */
    public ByteBuffer pointer;
    public int count;
    public int stride;
    public int layout;
    /**
     * Byte offset of the colour within a vertex, or -1 when the layout has no colour slot;
     * putVertex skips colour on -1.
     */
    private int colorOffset;
    private int uvOffset;

    /** A view of the first bytes of the data. */
    public static ByteBuffer Buffer(ByteBuffer pointer, int bytes) {
        // duplicate shares the bytes but has its own position and limit, so the caller's buffer is
        // untouched. A byte count above the capacity throws IllegalArgumentException.
        ByteBuffer view = pointer.duplicate().order(ByteOrder.nativeOrder());
        view.position(0);
        view.limit(bytes);
        return view;
    }

    public void init(int elementCount, int layout) {
        this.layout = layout;
        this.stride = VertexBuffer.computeStride(layout);
        this.count = elementCount;
        // Each slot is a 4-bit field of layout. Layout 2, as used by HighlightCaps, sets only slot
        // 0, so both offsets come out -1 and vertices carry positions alone.
        this.colorOffset = offsetOf(1);
        this.uvOffset = offsetOf(3);
        this.pointer = ByteBuffer.allocateDirect(elementCount * stride).order(ByteOrder.nativeOrder());
    }

    private int offsetOf(int slot) {
        // Layout 0 is the index layout and has no attributes; a zero nibble means the slot is
        // absent.
        if (layout == 0 || ((layout >> 4 * slot) & 0xf) == 0) {
            return -1;
        }
        int offset = 0;
        // The offset is the sum of the sizes reported for every lower slot, which is the number of
        // bytes in front of this slot.
        for (int i = 0; i < slot; i++) {
            offset += VertexBuffer.getAttributeSize(layout, i);
        }
        return offset;
    }

    public void release() {
        // Only the reference is dropped, and stride and layout keep their values; init must run
        // again before any write or resize.
        pointer = null;
        count = 0;
    }

    /** Changes the element count, keeping the data that still fits. */
    public void resize(int newCount) {
        ByteBuffer old = pointer;
        ByteBuffer grown = ByteBuffer.allocateDirect(newCount * stride).order(ByteOrder.nativeOrder());
        // Copies min(count, newCount) whole elements. Growing from 10 to 16 keeps all 10 and
        // leaves 6 zeroed; shrinking from 10 to 4 keeps the first 4.
        ByteBuffer src = Buffer(old, Math.min(count, newCount) * stride);
        grown.put(src);
        pointer = grown;
        count = newCount;
    }

    public void setVertex(float x, float y, int index) {
        // Writes only the two position floats; every other attribute of that vertex keeps its
        // bytes.
        int at = index * stride;
        pointer.putFloat(at, x);
        pointer.putFloat(at + 4, y);
    }

    private void putVertex(int index, float x, float y, float u, float v, int argb) {
        int at = index * stride;
        ByteBuffer b = pointer;
        b.putFloat(at, x);
        b.putFloat(at + 4, y);
        if (colorOffset >= 0) {
            // GL reads the bytes in memory order as r, g, b, a.
            int c = at + colorOffset;
            // For example, 0x80FF0000 is stored as FF 00 00 80, which is red at half alpha, and -1
            // gives four FF bytes.
            b.put(c, (byte) (argb >> 16));
            b.put(c + 1, (byte) (argb >> 8));
            b.put(c + 2, (byte) argb);
            b.put(c + 3, (byte) (argb >>> 24));
        }
        if (uvOffset >= 0) {
            b.putFloat(at + uvOffset, u);
            b.putFloat(at + uvOffset + 4, v);
        }
    }

    public void addQuadPCT(int first, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int argb) {
        // Strip corner order is (x0,y0), (x1,y0), (x0,y1), (x1,y1), and u and v follow the same
        // corners.
        putVertex(first, x0, y0, u0, v0, argb);
        putVertex(first + 1, x1, y0, u1, v0, argb);
        putVertex(first + 2, x0, y1, u0, v1, argb);
        putVertex(first + 3, x1, y1, u1, v1, argb);
    }

    public void setQuad(int first, float x, float y, int width, int height, float u0, float v0, float u1, float v1, int argb) {
        // width and height are added to x and y, so (5, 5, 10, 20) spans 5 to 15 across and 5 to
        // 25 down.
        addQuadPCT(first, x, y, x + width, y + height, u0, v0, u1, v1, argb);
    }

    /** The quad from (x0, 0) to (x1, y1) with texture coordinates (u0, 0) to (u1, v1), at vertex 0. */
    public void addQuadPT(float x0, float x1, float y1, float u0, float u1, float v1) {
        addQuadPCT(0, x0, 0, x1, y1, u0, 0, u1, v1, -1);
    }

    /** Corners relative to (x, y), rotated and scaled by the cosine and sine given. */
    public void addQuadPTRotated(int first, short x, short y, float cos, float sin, int left, int top, int right, int bottom,
            float u0, float v0, float u1, float v1) {
        // The ints are corner offsets, not positions: each one is rotated about (x, y) and then
        // added to it.
        putRotated(first, x, y, cos, sin, left, top, u0, v0, -1);
        putRotated(first + 1, x, y, cos, sin, right, top, u1, v0, -1);
        putRotated(first + 2, x, y, cos, sin, left, bottom, u0, v1, -1);
        putRotated(first + 3, x, y, cos, sin, right, bottom, u1, v1, -1);
    }

    private void putRotated(int index, float x, float y, float cos, float sin, float cx, float cy, float u, float v, int argb) {
        // With cos 0 and sin 1, offset (2, 0) lands at (x, y + 2). The pair also scales: cos 2 and
        // sin 0 doubles every offset.
        putVertex(index, x + cos * cx - sin * cy, y + sin * cx + cos * cy, u, v, argb);
    }

    /** As addQuadPTRotated with whole-number cosine and sine (quarter turns) and a colour. */
    public void addQuadTransformed(int first, short x, short y, int cos, int sin, int left, int top, int right, int bottom,
            float u0, float v0, float u1, float v1, int argb) {
        putRotated(first, x, y, cos, sin, left, top, u0, v0, argb);
        putRotated(first + 1, x, y, cos, sin, right, top, u1, v0, argb);
        putRotated(first + 2, x, y, cos, sin, left, bottom, u0, v1, argb);
        putRotated(first + 3, x, y, cos, sin, right, bottom, u1, v1, argb);
    }

    /** Corners transformed by the affine matrix. */
    public void addQuadMatrix(int first, Matrix2F m, int left, int top, int right, int bottom,
            float u0, float v0, float u1, float v1, int argb) {
        putTransformed(first, m, left, top, u0, v0, argb);
        putTransformed(first + 1, m, right, top, u1, v0, argb);
        putTransformed(first + 2, m, left, bottom, u0, v1, argb);
        putTransformed(first + 3, m, right, bottom, u1, v1, argb);
    }

    private void putTransformed(int index, Matrix2F m, float cx, float cy, float u, float v, int argb) {
        // Affine map: an identity matrix (scales 1, skews and translation 0) leaves each corner
        // where it was given.
        putVertex(index, m.scaleX * cx + m.skewX * cy + m.translateX, m.skewY * cx + m.scaleY * cy + m.translateY, u, v, argb);
    }

    /** Indices for indexCount / 6 quads, two triangles each. */
    public void addQuads(int indexCount) {
        int at = 0;
        // Each quad gets two triangles, (v, v+1, v+2) and (v+2, v+1, v+3). With indexCount 12 this
        // writes 0 1 2 2 1 3 4 5 6 6 5 7; a remainder below 6 is left unwritten.
        for (int vertex = 0; at + 6 <= indexCount; vertex += 4) {
            addIndex(at, vertex, vertex + 1, vertex + 2);
            addIndex(at + 3, vertex + 2, vertex + 1, vertex + 3);
            at += 6;
        }
    }

    /** One triangle: three indices from index position at. */
    public void addIndex(int at, int a, int b, int c) {
        // at counts indices, not bytes. Each index is a 16-bit short at byte at × 2, and values
        // above 32767 keep their low 16 bits.
        pointer.putShort(at * 2, (short) a);
        pointer.putShort(at * 2 + 2, (short) b);
        pointer.putShort(at * 2 + 4, (short) c);
    }

    /** Bounding box of the positions of count vertices from first. */
    public void getBounds(FloatBox out, int first, int count) {
        // The box starts inverted so the first vertex sets every edge; with count 0 it stays
        // inverted.
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = first; i < first + count; i++) {
            float x = pointer.getFloat(i * stride);
            float y = pointer.getFloat(i * stride + 4);
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y);
        }
        out.left = left;
        out.top = top;
        out.right = right;
        out.bottom = bottom;
    }

    /** True when count vertices from a equal, byte for byte, count vertices from b. */
    public boolean isSameVertex(int a, int b, int count) {
        // Both views cover count × stride bytes. ByteBuffer.equals compares their remaining bytes,
        // so every attribute counts, not only the positions.
        return Buffer(pointer, (a + count) * stride).position(a * stride)
                .equals(Buffer(pointer, (b + count) * stride).position(b * stride));
    }

    /** Moves the positions of the first count vertices. */
    public void translate(int count, float dx, float dy) {
        // Always starts at vertex 0, and only the position floats change.
        for (int i = 0; i < count; i++) {
            int at = i * stride;
            pointer.putFloat(at, pointer.getFloat(at) + dx);
            pointer.putFloat(at + 4, pointer.getFloat(at + 4) + dy);
        }
    }
}
