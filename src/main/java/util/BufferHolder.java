/*
 * A plain pair of fields that stay null until assigned.
 */
package util;

import mojo.VertexBuffer;

/**
 * Holds one text batch's vertex buffer together with its shared context.
 */
public final class BufferHolder
{
    public BufferContext context;
    public VertexBuffer buffer;
}
