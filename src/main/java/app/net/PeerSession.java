/*
 * Reads length-prefixed packets out of a shared GapBuffer one at a time and passes outgoing
 * streams to the owning Transport. BattleScreen writes its messages into buffer and sends it, and
 * it drains incoming packets with nextBuffer until that returns null.
 */
package app.net;

import mojo.EventDispatcher;

public final class PeerSession extends EventDispatcher
{
    public GapBuffer pool;
    public final ByteStream scratch;
    public final ByteStream buffer;
    public boolean ready;
    public int kind;
    public Transport owner;
    
    public PeerSession() {
        this.scratch = new ByteStream();
        this.buffer = new ByteStream(0);
    }
    
    // Returns the next queued packet as a view into the pool, or null when none is left.
    public final ByteStream nextBuffer() {
        final GapBuffer pool = this.pool;
        final ByteStream scratch = this.scratch;
        final int tail = pool.tail;
        ByteStream next;
        // tail counts the packets that are left; each call takes one packet and moves limit past
        // it.
        if (tail == 0) {
            next = null;
        }
        else {
            pool.tail = tail - 1;
            final int limit = pool.limit;
            final byte[] data = (byte[])pool.data;
            final int start = limit + 1;
            // Each entry is a one-byte length then that many bytes, so packets hold at most 255
            // bytes.
            final int length = data[limit] & 0xFF;
            // The same scratch stream is returned every time, so the next call overwrites it.
            scratch.data = data;
            scratch.readPos = start;
            // A length byte of 3 at limit 10 gives a view over 11..13 and moves limit to 14, or to
            // 0 if head is at or before 14.
            final int end = start + length;
            scratch.limit = end;
            // Reading wraps to 0 once it reaches head.
            pool.limit = ((end >= pool.head) ? 0 : end);
            next = scratch;
        }
        return next;
    }
    
    public final void send(final ByteStream byteStream) {
        this.owner.onPayload(byteStream);
    }
}
