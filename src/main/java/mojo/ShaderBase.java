/*
 * Finds a shader program by name in the static programs table and builds it with OpenGL ES 2.0 on
 * its first lookup. Both sources are cut out of the shared shaderText bytes through stringOffsets,
 * compiled through ShaderProgram.compileShader and then linked. Attribute and uniform locations
 * are then stored into 16 slots each. linked is set before building, so later lookups skip the
 * build even when it failed.
 */
package mojo;

import android.opengl.GLES20;
import android.util.Log;

public abstract class ShaderBase {
    /**
     * Searched in order, and the first program with a matching name wins.
     */
    public static ShaderProgram[] programs;
    public static byte[] shaderText;
    public static int[] stringOffsets;
    public String[] attribNames;
    public int[] attribIndices;
    /**
     * vertexIndex and fragmentIndex select entries in stringOffsets.
     */
    public int fragmentIndex;
    public boolean linked;
    public String name;
    public int[] uniformIndices;
    public String[] uniformNames;
    public int vertexIndex;

    public static ShaderProgram findProgram(String name) {
        for (int i = 0; i < programs.length; i++) {
            ShaderProgram program = programs[i];
            if (Platform.equalsSafe(name, program.name)) {
                if (!program.linked) {
                    program.linked = true;
                    if (program.programId == 0) {
                        // Each entry packs the start offset in the low 16 bits and the length above it.
                        int vStr = stringOffsets[program.vertexIndex];
                        // Example: an entry of 0x00300010 selects 0x30 = 48 bytes from offset 16,
                        // decoded with the platform default charset.
                        String vertexSource = new String(shaderText, vStr & 0xFFFF, vStr >> 16);
                        int fStr = stringOffsets[program.fragmentIndex];
                        String fragmentSource = new String(shaderText, fStr & 0xFFFF, fStr >> 16);
                        int programId;
                        int vs = ShaderProgram.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
                        if (vs != 0) {
                            int fs = ShaderProgram.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
                            // Every failure path deletes the shaders already created and leaves
                            // programId 0.
                            if (fs == 0) {
                                GLES20.glDeleteShader(vs);
                                programId = 0;
                            } else {
                                programId = GLES20.glCreateProgram();
                                if (programId == 0) {
                                    GLES20.glDeleteShader(vs);
                                    GLES20.glDeleteShader(fs);
                                    programId = 0;
                                } else {
                                    GLES20.glAttachShader(programId, vs);
                                    GLES20.glAttachShader(programId, fs);
                                    GLES20.glLinkProgram(programId);
                                    // Shared scratch buffer; only element 0 receives the link
                                    // status.
                                    int[] buf = GlRenderer.scratchInts;
                                    GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, buf, 0);
                                    if (buf[0] == 0) {
                                        Log.i("Brinevio", "Error linking program:\n" + GLES20.glGetProgramInfoLog(programId));
                                        GLES20.glDeleteProgram(programId);
                                        GLES20.glDeleteShader(vs);
                                        GLES20.glDeleteShader(fs);
                                        programId = 0;
                                    } else {
                                        // After a successful link the shader objects are only
                                        // flagged for deletion and are freed together with the
                                        // program.
                                        GLES20.glDeleteShader(vs);
                                        GLES20.glDeleteShader(fs);
                                    }
                                }
                            }
                        } else {
                            programId = 0;
                        }
                        program.programId = programId;
                        // Every slot starts at -1, the GL value for a name not found, so slots
                        // with no listed name read as absent.
                        for (int j = 0; j < 16; j++) {
                            program.attribLocations[j] = -1;
                            program.uniformLocations[j] = -1;
                        }
                        for (int j = 0; j < program.attribNames.length; j++) {
                            String name2 = program.attribNames[j];
                            // The low byte of each index picks the slot, which must be below 16 to
                            // fit the arrays.
                            int attrId = program.attribIndices[j] & 0xFF;
                            int loc = GLES20.glGetAttribLocation(program.programId, name2);
                            program.attribLocations[attrId] = loc;
                        }
                        for (int j = 0; j < program.uniformNames.length; j++) {
                            String name2 = program.uniformNames[j];
                            int uniId = program.uniformIndices[j] & 0xFF;
                            int uniformLoc = GLES20.glGetUniformLocation(program.programId, name2);
                            program.uniformLocations[uniId] = uniformLoc;
                        }
                    }
                }
                return program;
            }
        }
        return null;
    }
}
