package app.signin;

import mojo.Base;

public final class LinkEntry extends Base {
	public byte type;
	public String name;
	/**
	 * render reads only type and name for links, so modified keeps its default.
	 */
	public long modified;
}
