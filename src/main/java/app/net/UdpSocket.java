/*
 * Wraps a non-blocking DatagramChannel with a read selector, so callers can poll for datagrams
 * without waiting.
 */
package app.net;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class UdpSocket {
	public DatagramChannel channel;
	public Selector selector;

	/**
	 * Socket options are set before bind. The returned address shows the actual port when addr
	 * asks for port 0.
	 */
	public final InetSocketAddress bind(InetSocketAddress addr, boolean broadcast, boolean reuse) throws IOException {
		this.channel = DatagramChannel.open();
		this.channel.configureBlocking(false);

		DatagramSocket s = this.channel.socket();
		if (broadcast)
			s.setBroadcast(true);
		if (reuse)
			s.setReuseAddress(true);
		s.setSendBufferSize(0x4000);
		s.setReceiveBufferSize(0x4000);

		s.bind(addr);

		this.selector = Selector.open();
		this.channel.register(selector, SelectionKey.OP_READ);

		return (InetSocketAddress) s.getLocalSocketAddress();
	}

	public final SocketAddress receive(ByteBuffer buffer) throws IOException {
		if (this.channel == null)
			return null;
		if (this.selector != null) {
			// selectNow never blocks. Clearing the selected keys lets the next poll report fresh
			// readiness.
			if (this.selector.selectNow() == 0) {
				return null;
			}

			this.selector.selectedKeys().clear();
		}
		// This can still return null, because the channel is non-blocking.
		return this.channel.receive(buffer);
	}

	public final void close() {
		if (this.channel != null) {
			try {
				this.channel.close();
			} catch (Exception e) {
			}
			// The fields are nulled, so close can be called again and receive then returns null.
			this.channel = null;
		}

		if (this.selector != null) {
			try {
				this.selector.close();
			} catch (Exception e) {
			}
			this.selector = null;
		}
	}
}
