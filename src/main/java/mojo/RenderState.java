/*
 * Rendering state kept mostly in static fields that every instance shares. Constructing any
 * RenderState resets the static scale to 1 and points matrix back at matrixStack.
 */
package mojo;

import app.geometry.Matrix4F;

public abstract class RenderState {
    public static int color;
    public static Texture texture;
    public static float scale;
    public static Matrix4F matrix;
    public static VertexBuffer indexBuffer;
    public static int baseVertex;
    public static VertexBuffer vertexBuffer;
    public static int flags;
    /**
     * Preallocated matrices reused instead of allocating per frame.
     */
    public static final Matrix4F matrixStack = new Matrix4F();
    public static final Matrix4F modelStack = new Matrix4F();
    public static final Matrix4F viewStack = new Matrix4F();
    public static final Matrix4F projectionStack = new Matrix4F();
    public static final Matrix4F tempStack = new Matrix4F();
    public ShaderProgram shader;
    public int stateFlags;

    static {
        new Matrix4F();
    }

    public RenderState() {
        scale = 1.0f;
        matrix = matrixStack;
        stateFlags = 0x02C00007;
    }
}
