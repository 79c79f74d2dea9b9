/*
 * Pooled record that reads a count-prefixed list of FrameList entries, next to static tables the
 * game shares.
 */
package game;

import mojo.DataReader;
import mojo.PooledObject;

public final class Ranking extends PooledObject {

    public static int[] slots = new int[10];

    public static int count = 0;

    public static SpriteGroup[] stages;

    public static TimedCounter[] armies;

    public static BattleUnit[][] tileGrid;

    public int score;

    public FrameList[] entries;

    public int index;

    /**
     * Orders FrameList entries by delay, largest first.
     */
    @Override
    public final int compare(Object a, Object b) {
        FrameList entryA = (FrameList) a;
        FrameList entryB = (FrameList) b;
        return entryB.delay - entryA.delay;
    }

    /**
     * True only when the unit's power stat is positive and the army's channelMode has reached it.
     */
    public static boolean canUpgrade(int armyIndex, int unitIndex) {
        int required = BattleScreen.instance.getUnitStatB(armyIndex, unitIndex, 0).power;
        TimedCounter army = Ranking.armies[armyIndex];
        return required > 0 && army.channelMode >= required;
    }

    @Override
    public final void render(DataReader r) {
        int count = r.readIndex();
        entries = new FrameList[count];
        for (int i = 0; i < count; i++) {
            entries[i] = (FrameList) r.readEntryDirect();
        }
    }

    public static BattleUnit[] tilesA;

    public static BattleUnit[] tilesB;

    public static int[] levels;
}
