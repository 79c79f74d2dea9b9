/*
 * Each update refills picked from the battle's current sides according to opcode, using found as
 * scratch that collectSprites fills. count is reset first, so no picks carry over between updates.
 * collect copies the picks into an ObjectList, isDone reports whether any unit was picked, and
 * getStage returns the count. found and picked hold 32 entries each.
 */
package game;

import app.core.ObjectList;

/**
 * Script node picking battle units by its type id (opcode): 39 every unit, 40 the acting side's
 * units, 42 the other side's, 43 the acting side's leader, 44 the other side's leader. Dying units
 * are left out. Its value is the number of units picked.
 */
public class TargetSelector extends Phase {

    public BattleUnit[] picked = new BattleUnit[32];
    public BattleUnit[] found = new BattleUnit[32];
    public int count;

    @Override
    public void update() {
        BattleScreen battle = BattleScreen.instance;
        int own = battle.turn;
        count = 0;
        // Opcode 41 and any other id match no case and leave count at 0.
        switch (opcode) {
            case 39:
                // Both sides fill the same found array. pick copies side 0's units into picked
                // before side 1's collection overwrites found.
                pick(battle.sides[0].collectSprites(found));
                pick(battle.sides[1].collectSprites(found));
                break;
            case 40:
                pick(battle.sides[own].collectSprites(found));
                break;
            case 42:
                // own ^ 1 turns side 0 into 1 and side 1 into 0.
                pick(battle.sides[own ^ 1].collectSprites(found));
                break;
            case 43:
            case 44: {
                BattleUnit leader = battle.sides[opcode == 43 ? own : own ^ 1].left.sprite;
                found[0] = leader;
                // A missing leader picks nothing, so count stays 0 and isDone returns false.
                pick(leader != null ? 1 : 0);
                break;
            }
        }
    }

    /**
     * Appends the first n units of found that are not dying.
     */
    public final void pick(int n) {
        for (int i = 0; i < n; i++) {
            if (!found[i].isDying()) {
                picked[count++] = found[i];
            }
        }
    }

    public final void collect(ObjectList out) {
        for (int i = 0; i < count; i++) {
            out.add(picked[i]);
        }
    }

    @Override
    public final boolean isDone() {
        return count > 0;
    }

    @Override
    public final int getStage() {
        return count;
    }
}
