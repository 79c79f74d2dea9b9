/*
 * Sorts battle units widest tile first; comparing a 3-wide unit with a 5-wide one returns 2.
 */
package game;

import mojo.Base;

public final class RankComparator extends Base {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ((BattleUnit) obj2).tile.width - ((BattleUnit) obj).tile.width;
    }
}
