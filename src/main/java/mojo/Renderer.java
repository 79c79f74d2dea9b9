/*
 * RenderState adding four shader slots, a vertex-colour flag and a shared Quaternion.
 */
package mojo;

import app.geometry.Quaternion;

public final class Renderer extends RenderState {
    public static final Quaternion pool = new Quaternion();
    public final ShaderProgram[] shaderSlots = new ShaderProgram[4];
    public boolean hasVertexColor;
}
