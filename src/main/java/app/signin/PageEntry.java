package app.signin;

import mojo.Base;

public final class PageEntry extends Base {
	public byte type;
	public String name;
	public int length;
	/**
	 * Percent complete, written only for names that match an achievement.
	 */
	public int progress;
}
