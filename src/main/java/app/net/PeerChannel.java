/*
 * Carries a numbered record stream to a single UDP peer. enqueue appends outgoing records to
 * byteBuffer after a 12-byte header (short channelId, int sentSeq, int recvSeq, short
 * recordCount), and update resends that buffer on a tick schedule until the peer acknowledges it.
 * onReceive trims acknowledged records, passes new ones to owner.onPacket and resets the timeout.
 * owner.flags serves as the tick clock, and any sequence or size violation calls disconnect and
 * then owner.onPeerFailed.
 */
package app.net;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class PeerChannel {
	static final int MAX_TIMEOUT_TICKS = 180;
	static final int INITIAL_BANDWIDTH = 2184;
	static final int PACKET_BUFFER_SIZE = 2048;

	public boolean active;

	public Transport owner;
	public UdpSocket socket;
	public InetSocketAddress remoteAddress;

	/**
	 * state 1 means open and 2 means closed. update, onReceive and enqueue act only in state 1.
	 */
	public int channelId, state;

	public int nextTick, bandwidth;
	/**
	 * recvSeq is the sequence number of the first queued outgoing record. sentSeq counts the peer
	 * records already delivered.
	 */
	public int recvSeq, sentSeq;
	public int recordCount, pendingBytes;

	public int lastRecvTime;
	public byte[] recvBuffer;
	public ByteBuffer byteBuffer;
	public ByteStream inSlice;

	public PeerChannel(Transport s) {
		this.owner = s;
	}

	public final void disconnect(boolean flag) {
		// When flag is set, a four-byte notice is sent: channelId followed by 0xDEAD.
		if (flag) {
			ByteBuffer bb = byteBuffer;

			((Buffer) bb).clear();
			bb.putShort((short) channelId);
			bb.putShort((short) 0xDEAD);
			((Buffer) bb).flip();

			try {
				this.socket.channel.send(bb, this.remoteAddress);
			} catch (Exception e) {
			}

		}
		this.active = false;
		this.state = 2;
		this.remoteAddress = null;
	}

	public final void open(LocalAddress a, UdpSocket s, InetSocketAddress addr, int id) {
		if (recvBuffer == null) {
			recvBuffer = new byte[PACKET_BUFFER_SIZE];
			byteBuffer = ByteBuffer.allocateDirect(PACKET_BUFFER_SIZE);
			inSlice = new ByteStream();
		}

		this.active = true;
		this.socket = s;
		this.remoteAddress = addr;

		this.channelId = id;
		this.state = 1;

		this.bandwidth = INITIAL_BANDWIDTH;
		this.nextTick = 0;
		this.pendingBytes = recordCount = 0;
		// Starting 180 ticks ahead doubles the first timeout: update disconnects only after more
		// than 360 ticks have passed since open without a packet.
		this.lastRecvTime = owner.flags + MAX_TIMEOUT_TICKS;

		sentSeq = recvSeq = 0;

		ByteBuffer bb = this.byteBuffer;
		((Buffer) bb).clear();
		((Buffer) bb).position(0);
		bb.putShort((short) id);
		((Buffer) bb).position(12);
	}

	public final void update() {
		if (state != 1) {
			return;
		}

		int int_current = owner.flags;
		if (int_current - this.lastRecvTime > MAX_TIMEOUT_TICKS) {
			this.disconnect(false);
			owner.onPeerFailed(this, false);
			return;
		}

		if (int_current < this.nextTick) {
			return;
		}
		ByteBuffer bb = this.byteBuffer;
		// wp marks the end of the queued records. The header is written in place and bytes 0 to wp
		// are sent, then the position is restored so enqueue keeps appending.
		int wp = bb.position();
		((Buffer) bb).position(2);
		bb.putInt(sentSeq);
		bb.putInt(recvSeq);
		bb.putShort((short) recordCount);
		((Buffer) bb).position(wp);
		((Buffer) bb).flip();
		try {
			socket.channel.send(bb, this.remoteAddress);
		} catch (Exception e) {
		}

		((Buffer) bb).clear();
		((Buffer) bb).position(wp);

		int tick;
		// An idle channel resends every 30 ticks. Otherwise the interval grows with the queued
		// bytes and is clamped to 4..10: 1000 bytes gives 1040*8/2184 = 3, which is raised to 4.
		if (pendingBytes == 0) {
			tick = 30;
		} else {
			int now = (pendingBytes + 40);

			tick = Math.min(Math.max(now * 8 / bandwidth, 4), 10);
		}
		this.nextTick = owner.flags + (tick);
	}

	public final void onReceive(ByteBuffer bb) {
		if (this.state != 1) return;

		this.lastRecvTime = this.owner.flags;
		// rl is the remaining length plus 2, checked against the 12-byte header size.
		int rl = bb.remaining() + 2;
		if (rl < 12) {
			disconnect(false);
			owner.onPeerFailed(this, true);
			return;
		}

		int rs = bb.getInt();
		int rse = bb.getInt();
		int rrc = bb.getShort();
		int rlma = rse + rrc;

		int mined = recvSeq + recordCount;

		// The peer may not acknowledge more than recvSeq+recordCount records, and its records may
		// not start past sentSeq; either case means the two streams are out of step.
		if (rs <= mined && rse <= sentSeq) {
			if (rs > recvSeq) {
				int delta = rs - recvSeq;
				ByteBuffer out = this.byteBuffer;

				// An acknowledgement covering all queued records empties the buffer. Otherwise the
				// first delta records are skipped using their length bytes and the rest are moved
				// back to offset 12. For example, queued lengths 3 and 5 (pendingBytes 12) with
				// delta 1 give packetOffset 5, leaving 7 bytes.
				if (delta >= recordCount) {
					((Buffer) out).clear();
					((Buffer) out).position(12);
					pendingBytes = 0;
					recvSeq = rs;
					recordCount = 0;
				} else {
					int packetOffset = 0;
					byte[] b = this.recvBuffer;

					((Buffer) out).position(12);
					out.get(b, 0, pendingBytes);
					for (int i = 0; i < delta; ++i) {
						packetOffset += (b[packetOffset + 1] & 0xff) + 2;
					}
					((Buffer) out).position(12);
					out.put(b, packetOffset, pendingBytes - packetOffset);
					pendingBytes = pendingBytes - packetOffset;
					recvSeq = rs;
					recordCount -= delta;
				}
			}

			mined = sentSeq;
			if (rlma <= mined) {

				// Nothing new arrived. If the peer still holds records, setting nextTick to 0
				// makes the next update report sentSeq at once.
				if (rlma == mined && rrc > 0) {
					this.nextTick = 0;
				}
			} else {
				// The peer resends its records from rse. The first recordsIgnored of them were
				// already delivered and are skipped, and a datagram too short to skip them is
				// treated as corrupt.
				int recordsToProcess = rlma - mined;
				int recordsIgnored = rrc - recordsToProcess;

				rl -= 12;
				int offset = 0;

				byte b[] = this.recvBuffer;
				if (rl > b.length) {
					disconnect(true);
					owner.onPeerFailed(this, false);
					return;
				}
				bb.get(b, 0, rl);
				int i = 0;
				for (; i < recordsIgnored; ++i) {
					if (rl - offset < 2) {
						break;
					}
					offset += (b[offset + 1] & 0xff) + 2;
				}
				if (i < recordsIgnored || offset > rl) {
					disconnect(true);
					owner.onPeerFailed(this, false);
					return;
				}

				rl -= offset;
				ByteStream in = this.inSlice;

				// The loop stops if a handler deactivates the channel or a record is truncated.
				// inSlice and recvBuffer are reused, so record data is valid only during onPacket,
				// and exceptions from handlers are swallowed.
				for (; this.active && recordsToProcess > 0 && rl >= 2; --recordsToProcess) {

					int event = b[offset] & 0xff;
					int len = b[offset + 1] & 0xff;
					if (rl < len + 2) {
						break;
					}

					in.data = b;
					in.readPos = offset + 2;
					in.limit = (in.readPos + len);
					try {
						owner.onPacket(this, event, in);
					} catch (Exception e) {
					}

					offset += len;
					offset += 2;
					rl -= (len + 2);
				}

				sentSeq = rlma;
				// With nothing queued, an immediate send still acknowledges the records just
				// received.
				if (pendingBytes == 0) {
					this.nextTick = 0;
				}
			}
		} else {
			disconnect(true);
			owner.onPeerFailed(this, false);
			return;
		}
	}

	public final void enqueue(int event, ByteStream in) {
		if (state != 1) return;

		ByteBuffer bb = this.byteBuffer;
		int len = in.limit - in.readPos;
		// The header, record header and payload must fit in the 2048-byte packet. An overflow ends
		// the channel instead of splitting the record.
		if (pendingBytes + 12 + 2 + len > PACKET_BUFFER_SIZE) {
			disconnect(true);
			owner.onPeerFailed(this, false);
			return;
		}

		bb.put((byte) event);
		bb.put((byte) len);
		bb.put(in.data, in.readPos, len);

		// The first queued record triggers an immediate send.
		if (pendingBytes == 0) {
			nextTick = 0;
		}

		pendingBytes += (len + 2);
		recordCount += 1;
	}

	@Override
	public final String toString() {
		return "<" + PeerChannel.class.getName() + "@" + Integer.toHexString(System.identityHashCode(this))
				+ " active=" + this.active + " channelId=" + channelId + " remoteAddress=" + this.remoteAddress
				+ ">";
	}
}
