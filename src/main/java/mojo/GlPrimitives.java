/*
 * Draws untextured lines and solid quads through GlRenderer, and sets the GL scissor box from game
 * coordinates. Each draw writes position, scale and direction into one of two shared Matrix2F
 * objects, sets it as the 2D transform and draws vertices from the shared quadBuffer, so
 * quadBuffer must be assigned before any draw. setScissor scales the requested rectangle to device
 * pixels, intersects it with boundsRect and only calls glScissor when the box changes. All state
 * is static and reused by every call.
 */
package mojo;

import android.opengl.GLES20;
import app.geometry.Matrix2F;

public final class GlPrimitives
{
    /**
     * Holds the last scissor request in device pixels after clipping; right and bottom hold width
     * and height, not edges.
     */
    public static final Bounds clipRect = new Bounds();
    /**
     * The outer limit for scissoring, stored the same way: left and top plus width in right and
     * height in bottom.
     */
    public static final Bounds boundsRect = new Bounds();

    /**
     * Reused by drawQuad and by horizontal lines; each call overwrites all six fields.
     */
    public static final Matrix2F horizontalLine = new Matrix2F();
    /**
     * Used for lines that are not horizontal; only the translation is set directly, the rest goes
     * through set.
     */
    public static final Matrix2F rotatedLine = new Matrix2F();

    public static void drawLine(int var_color, final float var_start_position_x, final float var_start_position_y, final float var_end_postion_x, final float var_end_postion_y)
    {
        final float var_delta_x = var_end_postion_x - var_start_position_x;

        // A horizontal line needs no rotation: both axes scale by the x distance, which may be
        // negative and then points the line left.
        if (var_start_position_y == var_end_postion_y)
        {
            final Matrix2F var_matrix = horizontalLine;
            var_matrix.scaleX = var_delta_x;
            var_matrix.skewX = 0f;
            var_matrix.skewY = 0f;
            var_matrix.scaleY = var_delta_x;
            var_matrix.translateX = var_start_position_x;
            var_matrix.translateY = var_start_position_y;
            GlRenderer.setColor(var_color);
            GlRenderer.setTexture(null);
            GlRenderer.setTransform2D(var_matrix);
        }
        else
        {
            final float var_delta_y = var_end_postion_y - var_start_position_y;
            // Lines shorter than one unit are skipped, e.g. (0,0) to (0.5,0.5) has length 0.707
            // and draws nothing. Horizontal lines take the branch above and are not checked.
            final float var_length = (float) Math.sqrt((var_delta_y * var_delta_y) + (var_delta_x * var_delta_x));

            if (var_length < 1f)
            {
                return;
            }

            final Matrix2F var_matrix = rotatedLine;
            var_matrix.translateX = var_start_position_x;
            var_matrix.translateY = var_start_position_y;
            // Passes the length and the unit direction; e.g. (0,0) to (3,4) gives length 5 and
            // direction 0.6, 0.8.
            var_matrix.set(var_length, var_length, var_delta_x / var_length, var_delta_y / var_length);
            GlRenderer.setColor(var_color);
            GlRenderer.setTexture(null);
            GlRenderer.setTransform2D(var_matrix);
        }

        // Both branches draw the same two vertices, 9 and 10, of quadBuffer as GL_LINES under the
        // transform just set.
        GlRenderer.setVertexBuffer(quadBuffer, 0);
        GlRenderer.drawArrays(GLES20.GL_LINES, 9, 2);
    }

    /**
     * Scales the first four vertices of quadBuffer by width and height, moves them to the position
     * and draws them as a triangle strip in the given color.
     */
    public static void drawQuad(int var_color_0, final float var_position_x, final float var_position_y, final float var_width, final float var_height)
    {
        final Matrix2F var_matrix = horizontalLine;
        var_matrix.scaleX = var_width;
        var_matrix.skewX = 0f;
        var_matrix.skewY = 0f;
        var_matrix.scaleY = var_height;
        var_matrix.translateX = var_position_x;
        var_matrix.translateY = var_position_y;
        GlRenderer.setColor(var_color_0);
        GlRenderer.setTexture(null);
        GlRenderer.setTransform2D(var_matrix);
        GlRenderer.setVertexBuffer(quadBuffer, 0);
        GlRenderer.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public static void setScissor(int var_position_x, int var_position_y, int var_width, int var_height)
    {
        // Game units are scaled to device pixels with integer division, which truncates: with a
        // game width of 480 and a device width of 1920, x 10 becomes 40 and width 100 becomes 400.
        final int var_size_x = Game.deviceWidth;
        final int var_size_y = Game.deviceHeight;
        final int var_start_position_x = (var_position_x * var_size_x) / Game.width;
        final int var_start_position_y = (var_position_y * var_size_y) / Game.height;
        final int var_scaled_width = (var_width * var_size_x) / Game.width;
        final int var_scaled_height = (var_height * var_size_y) / Game.height;

        final Bounds var_clip_rect = clipRect;
        var_clip_rect.left = var_start_position_x;
        var_clip_rect.top = var_start_position_y;
        var_clip_rect.right = var_scaled_width;
        var_clip_rect.bottom = var_scaled_height;

        final Bounds var_rect_bounds = boundsRect;

        // Intersects the request with boundsRect; clipRect is then rewritten with the
        // intersection.
        final int var_end_bounds_x = var_rect_bounds.left + var_rect_bounds.right;
        final int var_end_bounds_y = var_rect_bounds.top + var_rect_bounds.bottom;
        final int var_start_position_bounds_x = Math.max(var_start_position_x, var_rect_bounds.left);
        final int var_start_position_bounds_y = Math.max(var_start_position_y, var_rect_bounds.top);
        final int var_end_postion_bounds_x = Math.min(var_scaled_width + var_start_position_x, var_end_bounds_x);
        final int var_end_postion_bounds_y = Math.min(var_scaled_height + var_start_position_y, var_end_bounds_y);
        final int var_size_rect_x = var_end_postion_bounds_x - var_start_position_bounds_x;
        final int var_size_rect_y = var_end_postion_bounds_y - var_start_position_bounds_y;

        var_clip_rect.left = var_start_position_bounds_x;
        var_clip_rect.top = var_start_position_bounds_y;
        var_clip_rect.right = var_size_rect_x;
        var_clip_rect.bottom = var_size_rect_y;

        // An empty intersection turns scissoring off and leaves GlRenderer.scissorBox as it was.
        final boolean var_scissor_enabled = (var_size_rect_x > 0) && (var_size_rect_y > 0);

        if (var_scissor_enabled)
        {
            final Bounds var_scissor_box = GlRenderer.scissorBox;

            // GlRenderer.scissorBox caches the box last sent to GL.
            final boolean var_unchanged = (var_scissor_box.left == var_start_position_bounds_x)
                    && (var_scissor_box.top == var_start_position_bounds_y)
                    && (var_scissor_box.right == var_size_rect_x)
                    && (var_scissor_box.bottom == var_size_rect_y);

            // only touch GL when the scissor box really changes; GL's y axis points up
            if (!var_unchanged)
            {
                var_scissor_box.left = var_start_position_bounds_x;
                var_scissor_box.top = var_start_position_bounds_y;
                var_scissor_box.right = var_size_rect_x;
                var_scissor_box.bottom = var_size_rect_y;
                // Flips y: with renderHeight 1080, top 100 and height 200, GL gets y = 1080 - 300
                // = 780.
                GLES20.glScissor(var_start_position_bounds_x, GameSurfaceView.renderHeight - (var_start_position_bounds_y + var_size_rect_y), var_size_rect_x, var_size_rect_y);
            }
        }

        GlRenderer.setScissorEnabled(var_scissor_enabled);
    }

    /**
     * The shared vertex data for all draws above; it must be set before drawLine or drawQuad is
     * called.
     */
    public static VertexBuffer quadBuffer;
}
