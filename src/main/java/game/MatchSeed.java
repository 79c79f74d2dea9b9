package game;

import mojo.Base;

/*
 * Match parameters the hosting peer picks and sends to the other peer: a
 * timestamp and two byte values.
 */
public final class MatchSeed extends Base {

    /**
     * The host fills these fields and sends them as a long and two bytes.
     */
    public long timestamp;
    public int level;
    public int battleSeed;

    public MatchSeed() {
    }
}
