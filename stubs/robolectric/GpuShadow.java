package stubs.robolectric;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU driver's identification under Robolectric, whose GLES20 natives answer
 * null: glGetString names this software stand-in, as a driver names itself. Every other GLES20 call
 * keeps Robolectric's own shadow. Registered in robolectric.properties.
 */
@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        // Other names get an empty string; a driver answers them.
        return name == GLES20.GL_RENDERER ? "Robolectric stand-in" : "";
    }
}
