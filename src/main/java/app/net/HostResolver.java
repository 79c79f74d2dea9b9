/*
 * Resolves host to an address packed into an int across two runs: with address at -1 it looks the
 * name up, stores the result and queues itself on Platform, and any later run hands it to
 * listener.
 */
package app.net;

import java.net.InetAddress;

import mojo.Base;
import mojo.EventListener;
import mojo.Platform;

public final class HostResolver extends Base implements Runnable {
	public String host;
	public int address;
	public EventListener listener;

	@Override
	public final void run() {
		if (address != -1) {
			listener.handleEvent(0, this, null);
		} else {
			int netAddress = 0;

			try {
				byte[] b = InetAddress.getByName(host).getAddress();

				for (int i = 0; i < b.length; ++i) {
					netAddress |= ((int) b[i] & 0xff) << (24 - (i << 3));
				}
			} catch (Exception e) {
			}
			// A failed lookup leaves 0, which is not -1, so the next run still reports to
			// listener.
			address = netAddress;

			Platform.addPending(this);
		}
	}
}
