/*
 * Finds this device's address for local networking. It prefers the Wi-Fi DHCP lease and its subnet
 * broadcast address, then the local host address, then the best-scoring non-loopback interface
 * address. It returns null when every step fails.
 */
package app.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import mojo.Platform;

public final class LocalAddress {
	public InetAddress address;
	public InetAddress broadcast;

	public static LocalAddress findLocalAddress() {
		LocalAddress address = null;

		WifiManager wm = (WifiManager) Platform.context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled() && wm.getConnectionInfo() != null) {
			DhcpInfo i = wm.getDhcpInfo();

			if (i != null) {
				int ia = i.ipAddress;
				int mask = i.netmask;
				int ba = ia & mask | (~mask);
				byte[] b = new byte[4];

				// Octets are taken low byte first: byte j comes from bits 8j to 8j+7 of the int.
				for (int j = 0; j < 4; ++j)
					b[j] = (byte) ((ia >> (j << 3)) & 0xff);

				InetAddress ca = null;
				try {
					ca = InetAddress.getByAddress(b);
				} catch (Exception e) {
				}

				b = new byte[4];
				for (int j = 0; j < 4; ++j)
					b[j] = (byte) ((ba >> (j << 3)) & 0xff);

				InetAddress cb = null;
				try {
					cb = InetAddress.getByAddress(b);
				} catch (Exception e) {
				}

				if (ca != null && cb != null) {
					address = new LocalAddress();
					address.address = ca;
					address.broadcast = cb;
				}
			}
		}

		// Results from these fallbacks carry no broadcast address.
		if (address == null) {
			try {
				InetAddress a = InetAddress.getLocalHost();
				if (!a.isLoopbackAddress()) {
					address = new LocalAddress();
					address.address = a;
				} else {
					InetAddress fb = null;
					int fbs = 0;

					for (Enumeration<?> je = NetworkInterface.getNetworkInterfaces(); je.hasMoreElements();) {
						NetworkInterface iface = (NetworkInterface) je.nextElement();

						for (Enumeration<?> ad = iface.getInetAddresses(); ad.hasMoreElements();) {
							InetAddress adr = (InetAddress) ad.nextElement();

							if (adr == null || adr.isLoopbackAddress()) {
								continue;
							}

							// Any-local and site-local addresses score 100 and all others 10. The
							// strict comparison keeps the first address with the top score. If no
							// address qualifies, a LocalAddress is still returned, with a null
							// address field.
							int c = 10;

							boolean super0 = adr.isAnyLocalAddress();
							if (super0 || adr.isSiteLocalAddress()) {
								c = 100;
							}

							if (c > fbs) {
								fb = adr;
								fbs = c;
							}
						}
					}

					address = new LocalAddress();
					address.address = fb;
				}
			} catch (Exception e) {
			}
		}

		return address;
	}
}
