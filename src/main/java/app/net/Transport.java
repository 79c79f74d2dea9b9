/*
 * Base class for the owner of PeerChannels: it receives their records and failures, and its flags
 * field is their tick clock.
 */
package app.net;

import mojo.EventDispatcher;

abstract public class Transport extends EventDispatcher {
	public int flags;
	
	/**
	 * PeerChannel passes true only when a received datagram is shorter than the 12-byte header.
	 */
	public abstract void onPeerFailed(PeerChannel channel, boolean hadConnection);

	public abstract void reset();

	public abstract void sendCommand(SessionConfig command);

	public abstract boolean isOpen();

	public abstract boolean canSend();

	public abstract void destroyTransport();

	public abstract void onPacket(PeerChannel channel, int event, ByteStream args);

	public abstract void onPayload(ByteStream args);
}
