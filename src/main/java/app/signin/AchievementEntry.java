/*
 * Data only: GamesConfig.render sets type, name and targetPercent from the stream.
 */
package app.signin;

import mojo.Base;

public final class AchievementEntry extends Base {
	public byte type;
	public String name;
	public int targetPercent;
	/**
	 * Percent complete, written only for names that match an achievement.
	 */
	public int progress;
}
