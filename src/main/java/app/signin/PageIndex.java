package app.signin;

import mojo.DataReader;
import mojo.PooledObject;

/**
 * Two count-prefixed lists, with entries read in full before links, so field order must match the
 * stream.
 */
public final class PageIndex extends PooledObject {
	public PageEntry[] entries;
	public LinkEntry[] links;

	@Override
	public final void render(DataReader reader) {
		// Registered first, so setupClients and AchievementsLoadedListener read this index through
		// SignInManager.timers.
		SignInManager.timers = this;
		int length = reader.readIndex();
		this.entries = new PageEntry[length];
		for (int count = 0; count < length; count++) {
			PageEntry entry = new PageEntry();
			entry.type = (byte) reader.readByte();
			entry.name = reader.readString();
			reader.readString();	// skipped
			entry.length = reader.readInt();
			this.entries[count] = entry;
		}
		length = reader.readIndex();
		this.links = new LinkEntry[length];
		for (int count = 0; count < length; count++) {
			LinkEntry entry = new LinkEntry();
			entry.type = (byte) reader.readByte();
			entry.name = reader.readString();
			reader.readString();	// skipped
			this.links[count] = entry;
		}
	}
}
