/*
 * Finds another instance on the local network over UDP and runs a handshake with it, using up to
 * eight peer channels. sendCommand opens a sending socket and a listener on broadcast port 35497,
 * enters state 2 and starts run through Platform.addPending; run hands itself back to
 * Platform.addPending at the end of each tick until the state becomes 1. In state 2 it broadcasts
 * an announcement every 50 ticks and answers matching announcements from others by opening a
 * PeerChannel and sending packet type 1. onPacket advances the handshake through types 1 to 4 into
 * state 4, creating a PeerSession and disconnecting every other peer, then feeds type 5 payloads
 * into that session.
 */
package app.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import util.ByteArrayUtil;
import mojo.Manifest;
import mojo.Platform;

public final class LanPeerManager extends Transport
{
    /**
     * The most recently constructed manager; each constructor call overwrites it.
     */
    public static LanPeerManager instance;
    /**
     * Set by the code to 1 after destroyTransport or reset, 2 while looking for a peer, 3 once one
     * peer is picked for the handshake, and 4 once a session exists.
     */
    public int state;
    public String name;
    public ByteStream outBuf;
    public PeerSession session;
    public PeerChannel currentPeer;
    public LocalAddress iface;
    public UdpSocket sendChannel;
    public UdpSocket broadcastChannel;
    public InetSocketAddress broadcastAddress;
    public InetSocketAddress selfAddress;
    /**
     * Broadcast in announcements; an unknown sender is accepted only when the channel id in its
     * datagram equals this value.
     */
    public int localId;
    /**
     * Tick count at or after which run sends the next announcement; 0 forces one on the next tick
     * and Integer.MAX_VALUE stops them.
     */
    public int nextPing;
    public SessionConfig config;
    /**
     * 2048-byte direct buffer reused within run for every receive and for building announcements.
     */
    public ByteBuffer buffer;
    /**
     * Eight preallocated channels reused across connections; slots below peerCount are in use, and
     * compactPeers packs the active ones to the front.
     */
    public PeerChannel[] peers;
    public int peerCount;
    /**
     * Set on every peer failure; compactPeers does nothing until it is set.
     */
    public boolean dirty;
    
    /**
     * All eight PeerChannel objects are built up front so later connections only reopen them;
     * ByteStream(0) allocates a 256-byte array, which bounds any packet built in outBuf.
     */
    public LanPeerManager() {
        this.peers = new PeerChannel[8];
        for (int i = 0; i < 8; ++i) {
            this.peers[i] = new PeerChannel(this);
        }
        this.name = Manifest.product;
        this.outBuf = new ByteStream(0);
        this.buffer = ByteBuffer.allocateDirect(2048);
        instance = this;
    }
    
    /**
     * One tick: handle at most one broadcast datagram, drain every pending datagram on the sending
     * socket, update peers, maybe announce, then either close the sockets in state 1 or queue
     * itself again. An exception in the receive part is swallowed, which ends that part of the
     * tick early but still lets the announcement and re-queue run.
     */
    @Override
    public final void run() {
        this.flags++;
        final ByteBuffer b = this.buffer;
        try {
            ((Buffer) b).clear();
            final SocketAddress receive;
            // Datagrams from selfAddress are skipped, so the manager does not answer its own
            // broadcast.
            if ((receive = this.broadcastChannel.receive(b)) != null && !receive.equals(this.selfAddress)) {
                ((Buffer) b).flip();
                this.handleJoinRequest(receive, b);
            }
            this.compactPeers();
            while (true) {
                ((Buffer) b).clear();
                final SocketAddress receive2 = this.sendChannel.receive(b);
                if (receive2 == null) {
                    break;
                }
                ((Buffer) b).flip();
                // Datagrams under 4 bytes are dropped; the first two bytes are read as an unsigned
                // channel id and the rest goes to the matching PeerChannel.
                if (b.remaining() < 4) {
                    continue;
                }
                final int channelId = b.getShort() & 0xFFFF;
                PeerChannel channel = null;
                for (int i = 0; i < this.peerCount; ++i) {
                    final PeerChannel channel2 = this.peers[i];
                    if (channel2.active && channel2.channelId == channelId && receive2.equals(channel2.remoteAddress)) {
                        channel = channel2;
                        break;
                    }
                }
                if (channel == null) {
                    // With no matching channel, a datagram opens a new one only in state 2 and
                    // only when its id equals localId; with all eight slots taken it is dropped.
                    if (this.state != 2 || channelId != this.localId) {
                        continue;
                    }
                    final int peerCount = this.peerCount;
                    if (peerCount < 8) {
                        final PeerChannel[] peers = this.peers;
                        this.peerCount = peerCount + 1;
                        channel = peers[peerCount];
                        channel.open(this.iface, this.sendChannel, (InetSocketAddress)receive2, channelId);
                    }
                    if (channel == null) {
                        continue;
                    }
                }
                channel.onReceive(b);
            }
            this.compactPeers();
            for (int j = 0, peerCount = this.peerCount; j < peerCount; ++j) {
                this.peers[j].update();
            }
        }
        catch (Exception ex) {}
        final int flags = this.flags;
        // After sendCommand sets nextPing to 0, the next tick announces and schedules the
        // following one 50 ticks later; in states 3 and 4 nextPing is Integer.MAX_VALUE, so
        // nothing is sent.
        if (flags >= this.nextPing) {
            // announce the session on the broadcast port
            this.nextPing = flags + 50;
            final ByteBuffer buffer = this.buffer;
            ((Buffer) buffer).clear();
            // Layout: a 4-byte magic value, version byte 2, one length byte, the name with each
            // char cut to its low 8 bits, the 4-byte config.key and the 2-byte localId;
            // handleJoinRequest parses the same layout.
            buffer.putInt(-87154679);
            buffer.put((byte)2);
            final String sessionName = this.name;
            final int length = sessionName.length();
            buffer.put((byte)length);
            for (int k = 0; k < length; ++k) {
                buffer.put((byte)sessionName.charAt(k));
            }
            buffer.putInt(this.config.key);
            buffer.putShort((short)this.localId);
            ((Buffer) buffer).flip();
            try {
                this.sendChannel.channel.send(buffer, this.broadcastAddress);
            }
            catch (Exception ex2) {}
        }
        // In state 1 both sockets are closed and run returns without re-queueing, which is how
        // destroyTransport and reset stop the loop.
        if (this.state == 1) {
            if (this.sendChannel != null) {
                this.sendChannel.close();
                this.sendChannel = null;
            }
            if (this.broadcastChannel != null) {
                this.broadcastChannel.close();
                this.broadcastChannel = null;
            }
            this.iface = null;
            return;
        }
        // Any other state keeps the loop going for the next tick.
        Platform.addPending(this);
    }
    
    /**
     * Moves to state 1 so run closes the sockets on its next tick; currentPeer is cleared before
     * dropClosedPeers so the failure callbacks it triggers only mark dirty and leave the state
     * alone.
     */
    @Override
    public final void destroyTransport() {
        this.state = 1;
        this.config = null;
        this.nextPing = Integer.MAX_VALUE;
        this.currentPeer = null;
        this.dropClosedPeers();
    }
    
    /**
     * Called for any peer failure and always sets dirty so compactPeers can reclaim the slot. Only
     * the current handshake peer changes state: in state 3 the manager returns to state 2 and
     * announces on the next tick; in state 4 it resets and reports event 3 when disconnected is
     * true, else event 2.
     */
    @Override
    public final void onPeerFailed(final PeerChannel peerChannel, final boolean disconnected) {
        this.dirty = true;
        if (peerChannel != this.currentPeer) {
            return;
        }
        final int state = this.state;
        if (state != 3) {
            if (state != 4) {
                return;
            }
            this.reset();
            this.session.dispatchEvent(disconnected ? 3 : 2, null);
        }
        else {
            this.state = 2;
            this.nextPing = 0;
        }
    }
    
    /**
     * Each handshake step checks the expected state; a packet in the wrong state fails and
     * disconnects that peer. Trace: A hears B's announcement and sends type 1; B, in state 2,
     * answers type 2 and enters state 3; A, still in state 2, answers type 3 and enters state 3; B
     * answers type 4 and enters state 4 with a kind 0 session; A gets type 4 and enters state 4
     * with a kind 1 session. Type 5 carries session data and relies on session being set.
     */
    @Override
    public final void onPacket(final PeerChannel peer, final int type, final ByteStream packet) {
        if (type != 1) {
            if (type != 2) {
                if (type != 3) {
                    if (type != 4) {
                        if (type == 5) {
                            this.session.pool.append(packet);
                            this.session.dispatchEvent(1, packet);
                        }
                    }
                    else if (this.state != 3) {
                        this.onPeerFailed(peer, true);
                        peer.disconnect(true);
                    }
                    else {
                        this.state = 4;
                        this.currentPeer = peer;
                        // currentPeer is set before this loop so it is skipped, and for each other
                        // peer onPeerFailed only marks dirty before the disconnect.
                        for (int i = 0; i < this.peerCount; ++i) {
                            final PeerChannel peerChannel;
                            if ((peerChannel = this.peers[i]) != this.currentPeer) {
                                this.onPeerFailed(peerChannel, true);
                                peerChannel.disconnect(true);
                            }
                        }
                        // The remote address goes first, so newSession gives this side kind 1.
                        this.dispatchEvent(1, this.session = this.newSession(peer.remoteAddress, this.selfAddress));
                    }
                }
                else if (this.state != 3) {
                    this.onPeerFailed(peer, true);
                    peer.disconnect(true);
                }
                else {
                    // clear then flip leaves readPos and limit at 0, so the type 4 reply carries
                    // an empty payload; the type 2 and type 3 replies are built the same way.
                    this.outBuf.clear();
                    this.outBuf.flip();
                    peer.enqueue(4, this.outBuf);
                    this.state = 4;
                    this.currentPeer = peer;
                    for (int j = 0; j < this.peerCount; ++j) {
                        final PeerChannel peerChannel2;
                        if ((peerChannel2 = this.peers[j]) != this.currentPeer) {
                            this.onPeerFailed(peerChannel2, true);
                            peerChannel2.disconnect(true);
                        }
                    }
                    // selfAddress goes first, so this side's session gets kind 0.
                    this.dispatchEvent(1, this.session = this.newSession(this.selfAddress, peer.remoteAddress));
                }
            }
            else if (this.state != 2) {
                this.onPeerFailed(peer, true);
                peer.disconnect(true);
            }
            else {
                this.outBuf.clear();
                this.outBuf.flip();
                peer.enqueue(3, this.outBuf);
                this.state = 3;
                this.currentPeer = peer;
                this.nextPing = Integer.MAX_VALUE;
            }
        }
        else if (this.state != 2) {
            this.onPeerFailed(peer, true);
            peer.disconnect(true);
        }
        else {
            // Skips the fields handleJoinRequest writes, namely the tag byte, kind byte, key and a
            // zero int, without checking their values.
            packet.readByte();
            packet.readByte();
            packet.readInt();
            packet.readInt();
            this.outBuf.clear();
            this.outBuf.flip();
            peer.enqueue(2, this.outBuf);
            this.state = 3;
            this.currentPeer = peer;
            this.nextPing = Integer.MAX_VALUE;
        }
    }
    
    /**
     * On first use it picks a local address that has a broadcast address, binds the sending socket
     * to it with port 0 and the listener to port 35497 on the wildcard address, and starts the run
     * loop. If no such address exists or binding fails, it reports event 2 with a message and
     * leaves the state unchanged.
     */
    @Override
    public final void sendCommand(final SessionConfig config) {
        boolean b = true;
        if (this.iface == null) {
            b = false;
            final LocalAddress localAddress;
            if ((localAddress = LocalAddress.findLocalAddress()) != null && localAddress.broadcast != null) {
                final InetAddress broadcast = localAddress.broadcast;
                final InetAddress address = localAddress.address;
                this.broadcastAddress = new InetSocketAddress(broadcast, 35497);
                try {
                    this.sendChannel = new UdpSocket();
                    this.selfAddress = this.sendChannel.bind(new InetSocketAddress(address, 0), true, false);
                    (this.broadcastChannel = new UdpSocket()).bind(new InetSocketAddress((InetAddress)null, 35497), false, true);
                    b = true;
                }
                catch (Exception ex2) {
                    if (this.sendChannel != null) {
                        this.sendChannel.close();
                        this.sendChannel = null;
                    }
                    if (this.broadcastChannel != null) {
                        this.broadcastChannel.close();
                        this.broadcastChannel = null;
                    }
                    this.iface = null;
                }
                if (b) {
                    this.iface = localAddress;
                    this.nextPing = Integer.MAX_VALUE;
                    Platform.addPending(this);
                }
            }
            if (!b) {
                this.dispatchEvent(2, "Networking is not available");
            }
        }
        if (!b) {
            return;
        }
        this.state = 2;
        this.config = config;
        // Keeps the low 16 bits of the clock: at 1000000 ms it is 1000000 & 0xFFFF = 16960, which
        // fits the 2-byte field in announcements.
        this.localId = ((int)System.currentTimeMillis() & 0xFFFF);
        this.nextPing = 0;
        this.currentPeer = null;
        // Peers from an earlier search are disconnected; currentPeer is cleared first so their
        // failures do not reach the state-changing branch of onPeerFailed.
        this.dropClosedPeers();
    }
    
    /**
     * Checks for a local address with a broadcast address right now, independent of whether
     * sockets are open.
     */
    @Override
    public final boolean isOpen() {
        final LocalAddress localAddress;
        return (localAddress = LocalAddress.findLocalAddress()) != null && localAddress.broadcast != null;
    }
    
    /**
     * True only while looking for a peer.
     */
    @Override
    public final boolean canSend() {
        return this.state == 2;
    }
    
    /**
     * Requires session to be set; marks it not ready, enters state 1 so run closes the sockets,
     * and drops all peers.
     */
    @Override
    public final void reset() {
        this.state = 1;
        this.session.ready = false;
        this.currentPeer = null;
        this.dropClosedPeers();
    }
    
    /**
     * Outgoing data goes as packet type 5, which the receiving side's onPacket appends to its
     * session pool.
     */
    @Override
    public final void onPayload(final ByteStream byteStream) {
        // Requires currentPeer, which is set on entering state 3 or 4.
        this.currentPeer.enqueue(5, byteStream);
    }
    
    /**
     * Disconnects each active slot below peerCount and then frees every slot by setting peerCount
     * to 0; each caller clears currentPeer first.
     */
    public final void dropClosedPeers() {
        for (int i = 0; i < this.peerCount; ++i) {
            final PeerChannel peerChannel;
            if ((peerChannel = this.peers[i]).active) {
                this.onPeerFailed(peerChannel, true);
                peerChannel.disconnect(true);
            }
        }
        this.peerCount = 0;
    }
    
    /**
     * kind is 0 when the first address equals selfAddress and 1 otherwise; the session starts
     * ready, with this manager as owner and a new GapBuffer(0) as pool.
     */
    public final PeerSession newSession(final InetSocketAddress inetSocketAddress, final InetSocketAddress inetSocketAddress2) {
        ByteArrayUtil.checkNotNull(inetSocketAddress);
        ByteArrayUtil.checkNotNull(inetSocketAddress2);
        final boolean equals = this.selfAddress.equals(inetSocketAddress);
        final PeerSession session = new PeerSession();
        session.ready = true;
        session.kind = (equals ? 0 : 1);
        session.owner = this;
        session.pool = new GapBuffer(0);
        return session;
    }
    
    /**
     * Only acts in state 2. The size check uses this side's own name length: a 4-character name
     * needs 4 + 6 + 4 + 2 = 16 bytes (magic 4, version 1, length 1, key 4, id 2). A datagram with
     * a different magic value, version, name or key is ignored.
     */
    public final void handleJoinRequest(final SocketAddress socketAddress, final ByteBuffer byteBuffer) {
        if (this.state != 2) {
            return;
        }
        if (byteBuffer.remaining() < this.name.length() + 6 + 4 + 2) {
            return;
        }
        if (byteBuffer.getInt() != -87154679) {
            return;
        }
        if (byteBuffer.get() != 2) {
            return;
        }
        // If the declared length exceeds what the datagram holds, ByteBuffer.get throws
        // BufferUnderflowException, which the catch in run absorbs for that tick.
        final int nameLength = byteBuffer.get() & 0xFF;
        final char[] nameChars = new char[nameLength];
        for (int i = 0; i < nameLength; ++i) {
            nameChars[i] = (char)(byteBuffer.get() & 0xFF);
        }
        if (!this.name.equals(new String(nameChars))) {
            return;
        }
        if (byteBuffer.getInt() != this.config.key) {
            return;
        }
        // n is the localId the sender broadcast, and the new channel is opened with it as its
        // channel id.
        final int n = byteBuffer.getShort() & 0xFFFF;
        final int peerCount = this.peerCount;
        PeerChannel channel;
        // With all eight slots in use the announcement is ignored.
        if (peerCount >= 8) {
            channel = null;
        }
        else {
            final PeerChannel[] peers = this.peers;
            this.peerCount = peerCount + 1;
            channel = peers[peerCount];
            channel.open(this.iface, this.sendChannel, (InetSocketAddress)socketAddress, n);
        }
        if (channel == null) {
            return;
        }
        // The body holds tag and kind bytes, the key and a zero int, 10 bytes in all, well within
        // the 256-byte outBuf; flip leaves readPos 0 and limit 10 for enqueue.
        this.outBuf.clear();
        this.outBuf.writeByte((byte)this.config.tag);
        this.outBuf.writeByte((byte)this.config.kindByte);
        this.outBuf.writeInt(this.config.key);
        this.outBuf.writeInt(0);
        this.outBuf.flip();
        channel.enqueue(1, this.outBuf);
        // Pushes this side's own next announcement 50 ticks later.
        this.nextPing = this.flags + 50;
    }
    
    // Moves inactive peers behind the active ones and shrinks the peer count.
    public final void compactPeers() {
        if (!this.dirty) {
            return;
        }
        // i moves up over active peers and n moves down; an inactive slot at i is swapped with
        // slot n while i stays put, so the swapped-in peer is checked next. For active, inactive,
        // active, the inactive one ends last and peerCount becomes 2; order among active peers can
        // change, and inactive objects stay in the array for reuse.
        int i = 0;
        int n = this.peerCount - 1;
        while (i <= n) {
            final PeerChannel[] peers = this.peers;
            final PeerChannel peerChannel = peers[i];
            if (peerChannel.active) {
                ++i;
            }
            else {
                final PeerChannel last = peers[n];
                peers[n] = peerChannel;
                peers[i] = last;
                --n;
            }
        }
        this.peerCount = n + 1;
    }
}
