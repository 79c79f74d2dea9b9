package app.signin;

import app.core.EventDispatcher;
import app.net.Transport;

import mojo.Platform;

public final class AchievementsLoadedListener implements e1.e_2 {
	public final SignInManager owner;

	@Override
	public final void b(Object obj) {
		n0.a_2 response = (n0.a_2) obj;
		SignInManager manager = this.owner;
		y.a_2 buffer = (o0.b_2) response.a;
		for (int i1 = 0, end = buffer.getCount(); i1 < end; i1++) {
			o0.d_2 source = new o0.d_2(buffer.a, i1);
			String nameString = source.p();
			int type = source.i();
			int state = source.n();
			int progress = 0;
			if (type == 1) {
				// Incremental progress is steps times 100 over the total, using integer division:
				// 3 of 8 gives 37.
				progress = source.B() * 100 / source.z();
			} else if (state == 0) {
				progress = 100;
			}
			PageEntry entry = null;
			PageEntry[] entries = Transport.timers.entries;
			for (int i3 = 0; i3 < entries.length; i3++) {
				PageEntry next = entries[i3];
				if (Platform.equalsSafe(nameString, next.name)) {
					entry = next;
					break;
				}
			}
			// Only names found in the index are cached; any others are ignored.
			if (entry != null) {
				entry.progress = progress;
				manager.achievementCache.put(nameString, source);
			}
		}
		// Set once the whole buffer has been processed, even when it is empty.
		manager.connected = true;
		manager.busy = false;
		EventDispatcher.dispatchEventLater(SignInManager.instance, 3, null);
	}

	public AchievementsLoadedListener(SignInManager owner) {
		this.owner = owner;
	}
}
