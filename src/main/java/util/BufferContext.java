package util;

/**
 * Settings shared by the vertex buffers of text batches: usage is the vertex layout they are
 * created with.
 */
public final class BufferContext
{
    public int usage = 8338;
}
