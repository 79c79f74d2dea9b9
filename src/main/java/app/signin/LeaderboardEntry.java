/*
 * Data only: filled by GamesConfig.render, with no methods of its own.
 */
package app.signin;

import mojo.Base;

public final class LeaderboardEntry extends Base {
	public byte type;
	public String name;
	/**
	 * render reads only type and name for leaderboards, so bestScore keeps its default.
	 */
	public long bestScore;
}
