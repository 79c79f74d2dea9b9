/*
 * Each list is a count and then its entries: an achievement is a byte type, a name, an ignored
 * string and an int target, and a leaderboard is the same without the int.
 */
package app.signin;

import mojo.DataReader;
import mojo.PooledObject;

/**
 * Two count-prefixed lists, with entries read in full before leaderboards, so field order must match the
 * stream.
 */
public final class GamesConfig extends PooledObject {
	public AchievementEntry[] entries;
	public LeaderboardEntry[] leaderboards;

	@Override
	public final void render(DataReader reader) {
		// Registered first, so setupClients and AchievementsLoadedListener read this config through
		// SignInManager.gamesConfig.
		SignInManager.gamesConfig = this;
		int length = reader.readIndex();
		this.entries = new AchievementEntry[length];
		// A count of 0 leaves an empty array, never null.
		for (int count = 0; count < length; count++) {
			AchievementEntry entry = new AchievementEntry();
			entry.type = (byte) reader.readByte();
			entry.name = reader.readString();
			reader.readString();	// skipped
			entry.targetPercent = reader.readInt();
			this.entries[count] = entry;
		}
		// Read only after every achievement, since the stream holds the two lists back to back.
		length = reader.readIndex();
		this.leaderboards = new LeaderboardEntry[length];
		for (int count = 0; count < length; count++) {
			LeaderboardEntry entry = new LeaderboardEntry();
			entry.type = (byte) reader.readByte();
			entry.name = reader.readString();
			reader.readString();	// skipped
			this.leaderboards[count] = entry;
		}
	}
}
