/*
 * Each update clears count and picks from the side opposite the current turn, so the targets
 * change when the turn changes.
 */
package game;

/**
 * Script node (type 41) picking the other side's units that stand on its field tiles, leaving out
 * its leader and special unit.
 */
public final class AreaTargetSelector extends TargetSelector {

    @Override
    public final void update() {
        BattleScreen battle = BattleScreen.instance;
        count = 0;
        pick(battle.sides[battle.turn ^ 1].collectActiveSprites(found));
    }
}
