/*
 * Carries the tag, kind byte and key used in LAN join packets.
 */
package app.net;

import mojo.Base;

public final class SessionConfig extends Base
{
    public int kindByte;
    public int tag;
    public int key;
    public int interval;
}
