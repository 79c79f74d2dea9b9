/*
 * A sprite drawable whose quad lives in one shared vertex buffer. On its first run or update it
 * claims a slot of four vertices, writing the texture-mapped quad and storing the slot's first
 * vertex index in bufferIndex; later updates rewrite the same slot, and refresh draws those four
 * vertices with the sprite's color and texture. The buffer grows by doubling, and usedCount only
 * grows in this code. dispose releases the texture but keeps the slot.
 */
package mojo;

import graphics.SpriteSymbol;
import proguard.annotation.Keep;

public final class SpriteItem extends Drawable
{
    /**
     * Index of the sprite's first vertex in the shared buffer, slot times 4, or -1 before a slot
     * is claimed.
     */
    public int bufferIndex = -1;
    public Texture texture;
    public int posX;
    public int posY;

    @Override
    public final void dispose()
    {
        // The texture's handle is executed and the reference dropped; bufferIndex is kept, so the
        // slot stays with this sprite.
        if (texture != null)
        {
            texture.handle.execute();
            texture = null;
        }
    }

    public static SpriteItem obtain(final int var_index)
    {
        // Delegates to the shared pool.
        return pool.transformFor(var_index);
    }

    @Override
    public final void refresh()
    {
        GlRenderer.setColor(color);
        GlRenderer.setTexture(texture);
        GlRenderer.setVertexBuffer(SpriteItem.buffer, 0);
        // Draws the sprite's four vertices starting at bufferIndex.
        GlRenderer.drawArrays(5, bufferIndex, 4);
    }

    public final void applyClip(int var_width, int var_height, int var_position_x, int var_position_y)
    {
        // Note the argument order: applyClip takes width and height first, setScissor takes the
        // position first.
        GlPrimitives.setScissor(var_position_x, var_position_y, var_width, var_height);
        setPosition(var_position_x, var_position_y, 0);
        // Scissoring is switched off again after the position is set, but the GL scissor box set
        // above stays as it was.
        GlRenderer.setScissorEnabled(false);
    }

    @Override
    public final void run()
    {
        // Claims a slot lazily; once bufferIndex is set, later runs do nothing.
        if (bufferIndex == -1)
        {
            bufferIndex = allocate(this);
        }
    }

    /**
     * Handed out by obtain.
     */
    public static SpriteSymbol pool;

    public static VertexBuffer buffer;

    public static GeometryData vertexData;

    /**
     * usedCount counts claimed slots and capacity the slots the buffer holds; each slot is four
     * vertices.
     */
    public static int usedCount;
    public static int capacity;

    public static void writeQuad(final int var_index, final SpriteItem var_sprite_source)
    {
        final Texture var_texture = var_sprite_source.texture;
        final int var_texture_width = var_texture.width;
        final int var_texture_height = var_texture.height;
        final int var_sprite_width = var_sprite_source.width;
        final int var_sprite_height = var_sprite_source.height;
        final int var_sprite_position_x = var_sprite_source.posX;
        final float var_texture_width_f = var_texture_width;
        final int var_sprite_position_y = var_sprite_source.posY;
        final float var_texture_height_f = var_texture_height;
        // Slot 3, for example, covers vertices 12 to 15.
        final int var_vertex_index = var_index * 4;

        // one quad of four vertices with texture coordinates normalized to the texture size
        SpriteItem.vertexData.setQuad(var_vertex_index, 0f, 0f,
                var_sprite_width, var_sprite_height, var_sprite_position_x / var_texture_width_f, var_sprite_position_y / var_texture_height_f,
                (var_sprite_position_x + var_sprite_width) / var_texture_width_f, (var_sprite_position_y + var_sprite_height) / var_texture_height_f,
                -1);

        // Only this slot's four vertices are uploaded, not the whole buffer.
        SpriteItem.buffer.upload(SpriteItem.vertexData, var_vertex_index, var_vertex_index, 4);
    }

    public static int allocate(final SpriteItem var_sprite_source)
    {
        // When full the capacity doubles with a minimum of 256: 0 grows to 256, then 256 to 512.
        if (usedCount == capacity)
        {
            final int var_new_capacity = Math.max(256, usedCount * 2);

            if (SpriteItem.vertexData == null)
            {
                SpriteItem.vertexData = new GeometryData();
                SpriteItem.vertexData.init(var_new_capacity * 4, 8338);
            }
            else
            {
                // The old buffer's glName is cleared before its handle is executed, then a new
                // buffer replaces it.
                SpriteItem.vertexData.resize(var_new_capacity * 4);
                SpriteItem.buffer.glName = 0;
                SpriteItem.buffer.handle.execute();
            }

            SpriteItem.buffer = GlRenderer.createBuffer(var_new_capacity * 4, 8338);

            // Earlier quads are uploaded again, so every sprite's bufferIndex stays valid in the
            // new buffer.
            if (usedCount > 0)
            {
                SpriteItem.buffer.upload(SpriteItem.vertexData, 0, 0, usedCount * 4);
            }

            SpriteItem.capacity = var_new_capacity;
        }

        final int var_slot = usedCount;
        ++usedCount;

        writeQuad(var_slot, var_sprite_source);

        // Returns the vertex index, not the slot; update divides by 4 to get the slot back.
        return var_slot * 4;
    }

    @Keep
    public void update(final int var_pos_x, final int var_pox_y, final int var_source_width, final int var_source_height, final Texture var_source_texture)
    {
        posX = var_pos_x;
        posY = var_pox_y;
        width = var_source_width;
        height = var_source_height;
        texture = var_source_texture;

        final int var_current = bufferIndex;

        // The first update claims a slot; later ones rewrite the same slot with the new rectangle
        // and texture.
        if (var_current == -1)
        {
            bufferIndex = allocate(this);
        }
        else
        {
            writeQuad(var_current / 4, this);
        }
    }
}
