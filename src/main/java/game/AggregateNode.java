/*
 * Reduces one stat over a set of battle units to a single integer. render reads the default value,
 * the percent flag and the reduction mode, each behind a presence bit, and then the source node.
 * update runs that source as a TargetSelector and gathers its units into the shared inputs list.
 * It turns each unit into a number chosen by opcode, then folds those numbers into result by mode.
 * isDone and getStage both read result, so they are only meaningful after update has run.
 */
package game;

import app.core.IntList;
import app.core.ObjectList;
import mojo.DataReader;

/*
 * Stats aggregation node. Samples per-unit stat values from a TargetSelector,
 * then reduces them (sum / min / max / average). If the input set is empty
 * the node short-circuits with its default value.
 */
public final class AggregateNode extends Phase {

    /**
     * Static, so every instance shares these lists as scratch storage. Their contents are valid
     * only inside one update call, which resets them before use.
     */
    public static IntList samples = new IntList();
    public static ObjectList inputs = new ObjectList();

    /**
     * Stored as result when the selector yields no units.
     */
    public int defaultValue;
    public boolean asPercent;
    /**
     * Any other value makes update return without assigning, so result keeps its value from the
     * previous update.
     */
    public int mode; // 0 = sum, 1 = min, 2 = max, 3 = average
    public Phase source;
    public int result;

    public AggregateNode() {
    }

    @Override
    public final void render(DataReader in) {
        // Each optional field is preceded by a bit. When the bit is clear, the field keeps its
        // current value, which is zero or false on a new node.
        if (in.readBit()) {
            defaultValue = in.readInt();
        }
        if (in.readBit()) {
            asPercent = (in.readByte() != 0);
        }
        if (in.readBit()) {
            mode = in.readByte();
        }
        // Always read. update casts this to TargetSelector, so the stream must hold one at this
        // point.
        source = (Phase) in.readEntryDirect();
    }

    @Override
    public final boolean isDone() {
        // A result of zero counts as not done, so a sum of 0 or a default of 0 both report false.
        return result != 0;
    }

    @Override
    public final int getStage() {
        return result;
    }

    @Override
    public final void update() {
        TargetSelector selector = (TargetSelector) source;
        // The selector is refreshed before collecting, so the gathered units reflect its current
        // state.
        selector.update();
        inputs.clear();
        selector.collect(inputs);
        int count = inputs.size;
        // With no units, result takes the default and the reductions are skipped.
        if (count == 0) {
            result = defaultValue;
            return;
        }
        final IntList sample = samples;
        sample.size = 0;

        // The stat is chosen by the node's opcode; mode then picks the reduction.
        switch (opcode) {
            case 0x2E:
                for (int i = 0; i < count; i++) {
                    BattleUnit unit = (BattleUnit) inputs.elements[i];
                    // Samples tier + 1. With asPercent, this becomes a truncated percentage of xp
                    // + 1: tier 2 with xp 5 gives 3 * 100 / 6 = 50.
                    int xp = unit.tier + 1;
                    if (asPercent) {
                        xp = xp * 100 / (unit.xp + 1);
                    }
                    sample.add(xp);
                }
                break;

            case 0x2F:
                for (int i = 0; i < count; i++) {
                    BattleUnit unit = (BattleUnit) inputs.elements[i];
                    int hp = unit.hp;
                    if (asPercent) {
                        // Percentage of stats.cost, truncated by integer division: hp 37 with cost
                        // 50 gives 74.
                        hp = hp * 100 / unit.stats.cost;
                    }
                    sample.add(hp);
                }
                break;

            case 0x30:
                for (int i = 0; i < count; i++) {
                    BattleUnit unit = (BattleUnit) inputs.elements[i];
                    int base = unit.stats.damage;
                    // Adds damageDealt to the base damage. With asPercent, the total is expressed
                    // relative to the base: base 20 plus 5 gives 25 * 100 / 20 = 125.
                    int scaled = base + unit.damageDealt;
                    if (asPercent) {
                        scaled = scaled * 100 / base;
                    }
                    sample.add(scaled);
                }
                break;
        }

        int total;
        switch (mode) {
            case 0: // sum
                total = 0;
                for (int i = 0; i < sample.size; i++) {
                    total += sample.elements[i];
                }
                break;

            case 1: { // min
                total = sample.elements[0];
                for (int i = 1; i < sample.size; i++) {
                    total = Math.min(total, sample.elements[i]);
                }
                break;
            }

            case 2: { // max
                total = sample.elements[0];
                for (int i = 1; i < sample.size; i++) {
                    total = Math.max(total, sample.elements[i]);
                }
                break;
            }

            case 3: { // average
                int sum = 0;
                for (int i = 0; i < sample.size; i++) {
                    sum += sample.elements[i];
                }
                // Integer division truncates: samples 3, 4 and 4 give 11 / 3 = 3.
                total = sum / sample.size;
                break;
            }

            default:
                return;
        }
        result = total;
    }
}
