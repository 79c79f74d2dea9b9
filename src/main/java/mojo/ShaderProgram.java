/*
 * An OpenGL ES program handle with 16 attribute and 16 uniform location slots, which
 * ShaderBase.findProgram fills, plus the shader compile step.
 */
package mojo;

import android.opengl.GLES20;

public final class ShaderProgram extends ShaderBase {
    public static final int[] glTypes = {
            0,
            GLES20.GL_FLOAT,
            GLES20.GL_FLOAT,
            GLES20.GL_FLOAT,
            GLES20.GL_FLOAT,
            5131,
            5131,
            5131,
            5131,
            GLES20.GL_UNSIGNED_BYTE
    };
    public static final float[] matrixBuffer = new float[16];
    public final int[] attribLocations = new int[16];
    public final int[] uniformLocations = new int[16];
    public int programId;

    /**
     * Returns the shader handle, or 0 when creation or compilation fails; a shader that fails to
     * compile is deleted first.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) return 0;
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // Reused scratch array, so the status query allocates nothing; only element 0 is read.
        int[] buffer = GlRenderer.scratchInts;
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, buffer, 0);
        if (buffer[0] == 0) {
            GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
