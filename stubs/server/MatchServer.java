package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the Internet matchmaking server (client: app.net.SocketSession, UDP port 35499), on
 * loopback. It speaks the client's reliable record link (PeerChannel datagrams: u16 channel id,
 * i32 records received, i32 first unacked record, i16 record count, records of u8 type, u8 length,
 * bytes). A type 1 request waits until another player sends the same game name, version, tag, kind
 * and key; then each gets a type 2 record: u8 kind (0 for the one that waited), u16 channel id of
 * the peer link, and the addresses side-0 local, side-0 public, side-1 local, side-1 public, each as
 * u16 length, address bytes, u16 port. A datagram shorter than 12 bytes closes a link.
 * Usage: java stubs.server.MatchServer [port]
 */
public final class MatchServer implements Runnable {
    private final DatagramSocket socket;
    private final Map<SocketAddress, Link> links = new HashMap<>();
    private final List<Link> waiting = new ArrayList<>();
    private final Random random = new Random();
    private Thread thread;

    static final class Link {
        InetSocketAddress address;
        int channelId;
        int received;
        int firstUnacked;
        final List<byte[]> unacked = new ArrayList<>();
        long lastReceive;
        long lastSend;
        String match;
        byte[] localAddress;
    }

    public MatchServer(int port) throws IOException {
        // Loopback only, so just clients on this machine get matched, and the public addresses
        // sent in pairing records are loopback ones.
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket.setSoTimeout(250);
    }

    public static void main(String[] args) throws IOException {
        MatchServer server = new MatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 35499);
        server.start();
        System.out.println("MatchServer on port " + server.getPort());
    }

    public void start() {
        thread = new Thread(this, "MatchServer");
        thread.start();
    }

    public void stop() throws InterruptedException {
        socket.close();
        thread.join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
                receive((InetSocketAddress) packet.getSocketAddress(), ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
            } catch (SocketTimeoutException e) {
            } catch (IOException | RuntimeException e) {
                continue;
            }
            // Keep each waiting client's link alive; a client silent for 10 s is gone.
            long now = System.currentTimeMillis();
            for (Link link : new ArrayList<>(links.values())) {
                if (now - link.lastReceive > 10000) {
                    close(link);
                } else if (now - link.lastSend > 1000) {
                    send(link);
                }
            }
        }
    }

    private void receive(InetSocketAddress sender, ByteBuffer in) throws IOException {
        if (in.remaining() < 2) {
            return;
        }
        int channelId = in.getShort() & 0xFFFF;
        Link link = links.get(sender);
        if (in.remaining() < 10) {
            if (link != null && link.channelId == channelId) {
                close(link);
            }
            return;
        }
        if (link == null || link.channelId != channelId) {
            if (link != null) {
                close(link);
            }
            link = new Link();
            link.address = sender;
            link.channelId = channelId;
            links.put(sender, link);
        }
        link.lastReceive = System.currentTimeMillis();
        int acked = in.getInt();
        int first = in.getInt();
        int count = in.getShort();
        while (link.firstUnacked < acked && !link.unacked.isEmpty()) {
            link.unacked.remove(0);
            link.firstUnacked++;
        }
        for (int seq = first; seq < first + count && in.remaining() >= 2; seq++) {
            int type = in.get() & 0xFF;
            byte[] record = new byte[in.get() & 0xFF];
            in.get(record);
            if (seq == link.received) {
                link.received++;
                if (type == 1 && !request(link, record)) {
                    // A foreign request gets the close notice, which the client reports as a lost connection.
                    socket.send(new DatagramPacket(new byte[] {(byte) (channelId >> 8), (byte) channelId, (byte) 0xDE, (byte) 0xAD}, 4, sender));
                    close(link);
                    return;
                }
            }
        }
        send(link);
    }

    private boolean request(Link link, byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        if (in.readInt() != 0x19732531 || in.readUnsignedByte() != 2) {
            return false;
        }
        link.match = in.readUTF() + "/" + in.readUTF() + "/" + in.readUnsignedByte() + "/" + in.readUnsignedByte() + "/" + in.readInt();
        in.readInt();
        in.readInt();
        link.localAddress = new byte[in.readUnsignedShort() + 2];
        in.readFully(link.localAddress, 0, link.localAddress.length - 2);
        in.readFully(link.localAddress, link.localAddress.length - 2, 2);
        for (Link other : waiting) {
            if (other.match.equals(link.match)) {
                waiting.remove(other);
                int peerChannel = 1 + random.nextInt(0xFFFF);
                pair(other, 0, peerChannel, other, link);
                pair(link, 1, peerChannel, other, link);
                return true;
            }
        }
        waiting.add(link);
        return true;
    }

    private void pair(Link to, int kind, int peerChannel, Link side0, Link side1) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(kind);
        out.writeShort(peerChannel);
        for (Link side : new Link[] {side0, side1}) {
            out.writeShort(side.localAddress.length - 2);
            out.write(side.localAddress);
            byte[] publicAddress = side.address.getAddress().getAddress();
            out.writeShort(publicAddress.length);
            out.write(publicAddress);
            out.writeShort(side.address.getPort());
        }
        byte[] record = bytes.toByteArray();
        byte[] framed = new byte[record.length + 2];
        framed[0] = 2;
        framed[1] = (byte) record.length;
        System.arraycopy(record, 0, framed, 2, record.length);
        to.unacked.add(framed);
    }

    private void send(Link link) {
        ByteBuffer out = ByteBuffer.allocate(2048);
        out.putShort((short) link.channelId).putInt(link.received).putInt(link.firstUnacked).putShort((short) link.unacked.size());
        for (byte[] record : link.unacked) {
            out.put(record);
        }
        try {
            socket.send(new DatagramPacket(out.array(), out.position(), link.address));
        } catch (IOException e) {
        }
        link.lastSend = System.currentTimeMillis();
    }

    private void close(Link link) {
        links.remove(link.address);
        waiting.remove(link);
    }
}
