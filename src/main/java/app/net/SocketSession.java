/*
 * Runs a UDP session that first handshakes with a server on firstLink and then talks to a peer on
 * secondLink, with both links sharing one bound socket. sendCommand binds the socket to a local
 * address, resolves the server host when needed and calls sendHandshake. The server's type-2 reply
 * names a peer, a type-3 packet from that peer on secondLink makes the session live, and type-4
 * packets then carry data in both directions. run polls the socket, routes each datagram to the
 * link whose channel id and sender match, and reschedules itself through Platform.addPending until
 * state is 1. state goes 2, 3, 4 as these steps succeed and back to 1 on failure or teardown.
 */
package app.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.logging.ParcelCodec;

import util.ByteArrayUtil;

import mojo.Manifest;
import mojo.Platform;

public final class SocketSession extends Transport {
   /**
    * Set by each constructor, so it refers to the most recently built session.
    */
   public static SocketSession instance;
   public String clientName;
   public String clientVersion;
   public UdpSocket channel;
   public InetSocketAddress remoteAddress;
   public HostResolver resolver;
   public ByteStream writer;
   /**
    * One 2048-byte direct buffer is reused for every datagram that run receives.
    */
   public ByteBuffer readBuffer;
   public PeerChannel firstLink;
   public PeerChannel secondLink;
   public LocalAddress network;
   public InetSocketAddress localAddress;
   public int state;
   public SessionConfig pendingRequest;
   public PeerSession subSession;

   public SocketSession() {
      this.clientName = Manifest.product;
      this.clientVersion = Manifest.version;
      this.writer = new ByteStream(0);
      this.readBuffer = ByteBuffer.allocateDirect(2048);
      this.firstLink = new PeerChannel(this);
      this.secondLink = new PeerChannel(this);
      instance = this;
   }

   @Override
   public final void destroyTransport() {
      // State 1 makes the next run close the socket and clear network instead of rescheduling.
      state = 1;
      pendingRequest = null;
      cancelLinks();
   }

   @Override
   public final void sendCommand(SessionConfig request) {
      // Links from an earlier attempt are disconnected before a new attempt starts.
      this.cancelLinks();
      // The socket stays bound across attempts and is rebound only after run has closed it and
      // cleared network.
      if (this.network == null) {
         boolean available;
         LocalAddress found;
         bindLocal: {
            found = LocalAddress.findLocalAddress();
            if (found != null) {
               try {
                  this.channel = new UdpSocket();
                  // Port 0 lets the system choose a free port; the returned local address is later
                  // written into the handshake.
                  this.localAddress = this.channel.bind(new InetSocketAddress(found.address, 0), true, false);
               } catch (Exception e) {
                  // A failed bind closes any socket already created, so the next call binds again
                  // from scratch.
                  UdpSocket socket;
                  if ((socket = this.channel) != null) {
                     socket.close();
                     this.channel = null;
                  }

                  this.network = null;
                  this.dispatchEvent(2, "Local network is not available");
                  available = false;
                  break bindLocal;
               }

               this.network = found;
               available = true;
            } else {
               this.dispatchEvent(2, "Networking is not available");
               available = false;
            }
         }

         if (!available) {
            return;
         }
      }

      // pendingRequest is kept so that handleEvent and the retry in onPeerFailed can resend it.
      this.state = 2;
      this.pendingRequest = request;
      boolean haveRemote;
      if (this.remoteAddress != null) {
         haveRemote = true;
      } else {
         HostResolver hostResolver = new HostResolver();
         String host = System.getProperty("app.net.host", "srv.mp.example");
         hostResolver.host = host;
         hostResolver.address = -1;
         hostResolver.listener = this;

         // a dotted numeric host is used as is, any other one is looked up on a thread
         int literal;
         int firstDot = host.indexOf(46, 4);
         if (firstDot != -1) {
            int thirdStart = firstDot + 1;
            int secondDot = host.indexOf(46, thirdStart);
            if (secondDot != -1) {
               int first = ParcelCodec.parseDigits(host, 0, 3);
               int second = ParcelCodec.parseDigits(host, 4, firstDot);
               int third = ParcelCodec.parseDigits(host, thirdStart, secondDot);
               int fourth = ParcelCodec.parseDigits(host, secondDot + 1, host.length());
               if ((first | second | third | fourth) != -1) {
                  literal = fourth | (first << 24 | second << 16 | third << 8);
               } else {
                  literal = 0;
               }
            } else {
               literal = 0;
            }
         } else {
            literal = 0;
         }

         // A literal address is queued through Platform.addPending with the resolver's address
         // already filled in; any other host gets a new thread for the lookup.
         if (literal != 0) {
            hostResolver.address = literal;
            Platform.addPending(hostResolver);
         } else {
            (new Thread(hostResolver)).start();
         }

         this.resolver = hostResolver;
         // The handshake then waits for handleEvent, which reads the address from this resolver,
         // whose listener is this session.
         haveRemote = false;
      }

      if (haveRemote) {
         this.sendHandshake(request);
      }

   }

   /**
    * Writes a fixed int, format byte 2, the client name and version, the request's tag and kind
    * bytes, its key and interval, a zero int, and then the local address bytes and port. The
    * writer is flipped for reading and sent as a type-1 packet on firstLink.
    */
   public final void sendHandshake(SessionConfig request) {
      this.writer.clear();
      this.writer.writeInt(426976561);
      this.writer.writeByte(2);
      this.writer.writeString(this.clientName);
      this.writer.writeString(this.clientVersion);
      this.writer.writeByte((byte)request.tag);
      this.writer.writeByte((byte)request.kindByte);
      this.writer.writeInt(request.key);
      this.writer.writeInt(request.interval);
      this.writer.writeInt(0);
      InetSocketAddress local = this.localAddress;
      this.writer.writeBytes(local.getAddress().getAddress());
      this.writer.writeShort(local.getPort());
      this.writer.flip();
      // The low 16 bits of the clock become the link id passed to open; run routes incoming
      // datagrams by comparing each link's channelId and remote address.
      int linkId = 65535 & (int)System.currentTimeMillis();
      this.firstLink.open(this.network, this.channel, this.remoteAddress, linkId);
      this.firstLink.enqueue(1, this.writer);
      // Queuing the session makes run start polling the socket for the reply.
      Platform.addPending(this);
   }

   /**
    * Only active links are disconnected, secondLink before firstLink.
    */
   public final void cancelLinks() {
      PeerChannel link = this.secondLink;
      if (link.active) {
         link.disconnect(true);
      }

      if ((link = this.firstLink).active) {
         link.disconnect(true);
      }

   }

   /**
    * What a failure means depends on the stage. In state 2, losing firstLink reports "Connection
    * lost". In state 3, losing secondLink restarts the whole attempt with the pending request. In
    * state 4, losing secondLink resets the session and tells the sub-session 3 if the failure was
    * forced, or 2 otherwise. A failure of the other link in each state is ignored.
    */
   @Override
   public final void onPeerFailed(PeerChannel link, boolean forced) {
      int current = this.state;
      if (current != 2) {
         if (current == 3) {
            if (link == this.secondLink) {
               this.state = 1;
               this.sendCommand(this.pendingRequest);
            }
         } else if (current == 4 && link == this.secondLink) {
            this.reset();
            byte event;
            if (forced) {
               event = 3;
            } else {
               event = 2;
            }

            this.subSession.dispatchEvent(event, (Object)null);
         }
      } else if (link == this.firstLink) {
         this.state = 1;
         this.dispatchEvent(2, "Connection lost");
      }

   }

   /**
    * Dispatches on packet type and link: type 2 is the server's reply on firstLink, type 3 the
    * peer's answer on secondLink, and type 4 peer data on secondLink. Any other combination is
    * dropped. A type 2 or 3 that arrives in the wrong state disconnects the link and takes the
    * failure path as forced.
    */
   @Override
   public final void onPacket(PeerChannel link, int type, ByteStream packet) {
      if (type != 2) {
         if (type != 3) {
            if (type == 4 && link == this.secondLink) {
               // Data goes into the sub-session's pool before listeners are told, so their
               // handlers already find it there.
               this.subSession.pool.append(packet);
               this.subSession.dispatchEvent(1, packet);
            }
         } else if (link == this.secondLink) {
            if (this.state != 3) {
               link.disconnect(true);
               this.onPeerFailed(link, true);
            } else {
               // The peer answered the hello, so the session is live and listeners get the
               // sub-session with event 1.
               this.state = 4;
               this.dispatchEvent(1, this.subSession);
            }
         }
      } else if (link == this.firstLink) {
         if (this.state != 2) {
            link.disconnect(true);
            this.onPeerFailed(link, true);
         } else {
            link.disconnect(true);
            // Reply layout: a kind byte, a 16-bit port, then four socket addresses.
            int kind = packet.readByte();
            // Masking with 0xFFFF keeps the value unsigned; for example a raw short of -1 becomes
            // 65535.
            int port = packet.readShort() & '\uffff';
            InetSocketAddress peerAddress = ByteArrayUtil.readSocketAddress(packet);
            InetSocketAddress second = ByteArrayUtil.readSocketAddress(packet);
            InetSocketAddress third = ByteArrayUtil.readSocketAddress(packet);
            InetSocketAddress fourth = ByteArrayUtil.readSocketAddress(packet);
            // pick the address to reach the peer at
            if (second.getAddress().equals(fourth.getAddress())) {
               // When the second and fourth addresses share an IP, kind 0 takes the third address
               // and other kinds keep the first. When they differ, kind 0 takes the fourth and
               // other kinds take the second.
               if (kind == 0) {
                  peerAddress = third;
               }
            } else if (kind == 0) {
               peerAddress = fourth;
            } else {
               peerAddress = second;
            }

            ByteArrayUtil.recycle(second);
            ByteArrayUtil.recycle(fourth);
            // A new sub-session is made for each reply, and its empty pool collects later type-4
            // packets.
            PeerSession event = new PeerSession();
            event.ready = true;
            event.kind = kind;
            event.owner = this;
            event.pool = new GapBuffer(0);
            this.subSession = event;
            this.state = 3;
            // The 16-bit value read as port goes into the argument that carries the link id in
            // sendHandshake.
            this.secondLink.open(this.network, this.channel, peerAddress, port);
            // clear followed by flip leaves the writer empty, so the type-3 hello has no body.
            this.writer.clear();
            this.writer.flip();
            this.secondLink.enqueue(3, this.writer);
         }
      }

   }

   @Override
   public final void onPayload(ByteStream payload) {
      // Outgoing data is sent as type 4 on secondLink, with no check of state.
      this.secondLink.enqueue(4, payload);
   }

   /**
    * Needs a subSession created by an earlier type-2 reply; both links are dropped before it is
    * marked not ready.
    */
   @Override
   public final void reset() {
      this.state = 1;
      this.cancelLinks();
      this.subSession.ready = false;
   }

   /**
    * Checks only that a local address exists now, not that a session is running.
    */
   @Override
   public final boolean isOpen() {
      return LocalAddress.findLocalAddress() != null ? true : false;
   }

   /**
    * True only in state 2, while the server's reply is awaited.
    */
   @Override
   public final boolean canSend() {
      boolean sending;
      if (this.state == 2) {
         sending = true;
      } else {
         sending = false;
      }

      return sending;
   }

   @Override
   public final void run() {
      // Counts each poll in the inherited flags field.
      ++this.flags;
      // With no socket, polling stops without rescheduling.
      if (this.channel == null) {
         return;
      }

      ByteBuffer buffer = this.readBuffer;

      while(true) {
         try {
            ((Buffer)buffer).clear();
            SocketAddress sender = this.channel.receive(buffer);
            // A null sender means no datagram is waiting, so both links get their update and this
            // poll ends.
            if (sender == null) {
               this.secondLink.update();
               this.firstLink.update();
               break;
            }

            ((Buffer)buffer).flip();
            // Datagrams shorter than 4 bytes are dropped before the 2-byte channel id is read.
            if (buffer.remaining() < 4) {
               continue;
            }

            int channelId = buffer.getShort() & '\uffff';
            PeerChannel link = this.secondLink;
            PeerChannel target;
            // secondLink is checked first; a datagram must match both the channel id and the
            // sender address, or it is dropped.
            if (link.channelId == channelId && sender.equals(link.remoteAddress)) {
               target = this.secondLink;
            } else {
               link = this.firstLink;
               if (link.channelId == channelId && sender.equals(link.remoteAddress)) {
                  target = this.firstLink;
               } else {
                  target = null;
               }
            }

            if (target == null) {
               continue;
            }

            target.onReceive(buffer);
         } catch (Exception e) {
            break;
         }
      }

      // In state 1 the socket is closed and network cleared, so the next sendCommand binds again;
      // in any other state the poll is queued again.
      if (this.state == 1) {
         UdpSocket socket = this.channel;
         if (socket != null) {
            socket.close();
            this.channel = null;
         }

         this.network = null;
      } else {
         Platform.addPending(this);
      }

   }

   /**
    * Runs once the resolver is done. It unpacks the resolved int high byte first and builds the
    * server address on port 35499, then sends the handshake if the attempt is still in state 2.
    */
   @Override
   public final void handleEvent(int event, Object source, Object extra) {
      InetSocketAddress address;
      HostResolver hostResolver = this.resolver;
      int ip = hostResolver.address;
      // An address of 0 means resolution failed, so remoteAddress becomes null and the waiting
      // request fails.
      if (ip != 0) {
         // Example: 0xC0A80102 gives the bytes 192, 168, 1 and 2.
         byte[] bytes = new byte[]{(byte)(ip >> 24), (byte)(ip >> 16), (byte)(ip >> 8), (byte)(ip >> 0)};

         resolve: {
            InetAddress inetAddress;
            try {
               // getByAddress attaches the host name to the given bytes without another lookup,
               // and fails only when the byte count is wrong.
               inetAddress = InetAddress.getByAddress(hostResolver.host, bytes);
            } catch (Exception e) {
               address = null;
               break resolve;
            }

            address = new InetSocketAddress(inetAddress, 35499);
         }
      } else {
         address = null;
      }

      this.remoteAddress = address;
      // Only an attempt still in state 2 goes on; a result that arrives after teardown just
      // records the address.
      if (address != null && this.state == 2) {
         this.sendHandshake(this.pendingRequest);
      } else if (this.state == 2) {
         this.state = 1;
         this.dispatchEvent(2, "Server is not available");
      }

   }
}
