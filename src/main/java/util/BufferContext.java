/*
 * A mutable holder whose layout starts at 8338 in every new instance.
 */
package util;

/**
 * Settings shared by the vertex buffers of text batches: layout is the vertex layout they are
 * created with.
 */
public final class BufferContext
{
    public int layout = 8338;
}
