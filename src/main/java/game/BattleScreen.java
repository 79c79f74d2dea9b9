/*
 * Runs the whole battle as a state machine on phase: beginTurn readies the reels for the acting
 * side, spin and then stopReels or stopOnRemoteSymbols move them, resolveSpin places a unit and
 * fires the shots, and endTurn passes the turn once the shots land. onUpdate drives this once per
 * frame, timing the computer with phaseTicks and making the remote player wait for peer messages.
 * Every random choice goes through randomInt, so an online battle stays in step when both ends
 * start from the same seed. Units, shots and texts live in colliders, whose level 0 is drawn
 * before the draw layers and level 1 after the reels. finish tears everything down and picks the
 * next screen by matchType.
 */
package game;

import app.codec.CodecUtil;
import app.core.IntBuffer;
import app.core.ObjectList;
import app.games.service.ShortRecordTable;
import app.net.ByteStream;
import app.net.PeerSession;
import app.geometry.FixedAffine2;
import app.geometry.FixedBox;
import graphics.DisplayItem;
import mojo.Activity;
import mojo.Base;
import mojo.DataReader;
import mojo.Game;
import mojo.PooledObject;
import mojo.SpriteItem;

/**
 * The battle (data type 55). Two sides of a LevelData field take turns on the three reels of a
 * Battle: a triple places a unit of its faction, and every unit whose faction shows on the reels
 * fires at the other side. The side whose leader (faction 0) dies loses. phase: 0 no battle, 1
 * waiting for the spin, 2 spinning, 3 stopping, 4 shots in flight, 13 the end banner shows.
 */
public final class BattleScreen extends Activity {

    public static BattleScreen instance;
    /**
     * Counts frames across battles; drawReels divides it by 4 to animate the button.
     */
    public static int tickCount;
    /**
     * Refreshed from Game.height in onShow and in layout.
     */
    public static int screenHeight;
    /**
     * State of the battle's own 48-bit generator. Online both ends start it from the match
     * timestamp, so every rule that draws from it comes out the same on both.
     */
    public static long seed;
    /**
     * Upgrades by player level: entry i is installed for a player above level i.
     */
    public static ModifierSet[] tileSets;
    /**
     * Shop meter item of DisplayItem 180 per ResourceEntry index.
     */
    public static int[] unitSlots;
    /**
     * Draw queue of the current frame, one list per layer.
     */
    public static ObjectList[] layers;

    /**
     * startBattle picks one field by its seed argument modulo the count.
     */
    public LevelData[] fields;
    /**
     * Unit templates by side * 7 + faction.
     */
    public BattleUnit[] units;
    /**
     * Base stats by faction * 4 + tier; sideStats holds them per side with the upgrades applied.
     */
    public ItemInfo[] stats;
    public ItemInfo[][] sideStats;
    public LevelData level;
    /**
     * Set in layout and applied to the backdrop each frame in onDraw.
     */
    public FixedAffine2 backdropTransform = new FixedAffine2();
    /**
     * The field's two stages, indexed by side; each has a leader tile (left), a special tile
     * (right) and the parts unit tiles.
     */
    public SpriteGroup[] sides;
    /**
     * Scratch space for endTurn, filled with the acting side's units; 32 slots.
     */
    public BattleUnit[] sideOneUnits = new BattleUnit[32];
    /**
     * Scratch space for fire, filled with the other side's units and then compacted to the living
     * ones.
     */
    public BattleUnit[] targets = new BattleUnit[32];
    /**
     * Two levels: 0 for units and shots, 1 for the FadeEffect and ActionMenu texts.
     */
    public SpriteIndex colliders = new SpriteIndex();
    public Battle reels = new Battle();
    public ActionMenu actionMenu = new ActionMenu();
    public PauseMenu pauseMenu;
    public MainScreen quitPrompt;
    public int phase;
    /**
     * Restarts at 0 when a phase begins and rises once per onUpdate.
     */
    public int phaseTicks;
    /**
     * Ticks until the last shot of the turn lands.
     */
    public int flightTicks;
    /**
     * startBattle stores the mode: 2 reports to the campaign, 3 pauses the first reels, and 4
     * reports to ranking.
     */
    public int matchType;
    /**
     * Outgoing spins and surrenders go through its buffer; null offline.
     */
    public PeerSession liveConnection;
    public boolean online;
    /**
     * playerOne plays side 0 and playerTwo side 1. muted marks the computer, looping the remote
     * player of an online battle.
     */
    public TimedCounter playerOne = new TimedCounter();
    public TimedCounter playerTwo = new TimedCounter();
    /**
     * Indexed by side, in the same order as sides and sideStats.
     */
    public TimedCounter[] players = new TimedCounter[]{playerOne, playerTwo};
    /**
     * 0 or 1, flipped by endTurn.
     */
    public int turn;
    /**
     * Spins of both sides so far; the tutorial check reads it.
     */
    public int turnCount;
    /**
     * The region under the press, -1 for none; a release acts only on the same region.
     */
    public int touchKey;
    /**
     * Symbols of the remote player's spin, -1 until its message arrives.
     */
    public int[] remoteSymbols = new int[]{-1, -1, -1};

    public BattleScreen() {
        instance = this;
        reels.canvas = new ShortRecordTable(8);
        // The layers are static and built once, so every later instance shares them.
        if (layers == null) {
            layers = new ObjectList[10];
            for (int i = 0; i < layers.length; i++) {
                layers[i] = new ObjectList();
            }
        }
    }

    /**
     * Queues a node for this frame's draw. Layers outside 0..9 are clamped.
     */
    public static void addSprite(SceneNode node, int layer) {
        // Layer 12 goes to 9 and layer -1 to 0.
        layers[Math.max(0, Math.min(layer, layers.length - 1))].add(node);
    }

    /**
     * A number from 0 to n inclusive from the battle's generator.
     */
    public static int randomInt(int n) {
        // One step of a 48-bit linear congruential generator; the mask keeps only the low 48 bits.
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        // The shift leaves 31 bits, so the value is never negative; for n = 2 the result is 0, 1
        // or 2, and n = -1 divides by zero.
        return (int) (seed >> 17) % (n + 1);
    }

    /**
     * Copies a player's profile (names, side, skin, unlocks and deck) into a battle player of the
     * given level.
     */
    public static void copyUnitState(int level, TimedCounter dst, TimedCounter src) {
        dst.level = level;
        dst.title = src.title;
        dst.subtitle = src.subtitle;
        dst.index = src.index;
        dst.stepIndex = src.stepIndex;
        dst.enabledMask = src.enabledMask;
        dst.baseline = src.baseline;
        // Both flags are cleared; callers that need a remote or computer player set them
        // afterwards.
        dst.muted = false;
        dst.looping = false;
        byte[] deck = dst.channelLevels;
        // Copies into dst's own deck: a shorter source is padded with 0, and a longer one is cut
        // to dst's length.
        for (int i = 0; i < deck.length; i++) {
            deck[i] = i < src.channelLevels.length ? src.channelLevels[i] : 0;
        }
    }

    @Override
    public final void render(DataReader reader) {
        // Reads fields, units, stats and upgrade sets as count-prefixed lists, then the shop slots
        // and two reel images, in that fixed stream order.
        int n = reader.readIndex();
        fields = new LevelData[n];
        for (int i = 0; i < n; i++) {
            fields[i] = (LevelData) reader.readEntryDirect();
        }
        n = reader.readIndex();
        units = new BattleUnit[n];
        for (int i = 0; i < n; i++) {
            units[i] = (BattleUnit) reader.readEntryDirect();
        }
        n = reader.readIndex();
        stats = new ItemInfo[n];
        for (int i = 0; i < n; i++) {
            stats[i] = (ItemInfo) reader.readEntryDirect();
        }
        n = reader.readIndex();
        tileSets = new ModifierSet[n];
        for (int i = 0; i < n; i++) {
            tileSets[i] = (ModifierSet) reader.readEntryDirect();
        }
        unitSlots = reader.readIntArray();
        // Each image is a DisplayItem.displayPool index read from the stream.
        reels.imageA = DisplayItem.displayPool[reader.readIndex()];
        reels.imageB = DisplayItem.displayPool[reader.readIndex()];
    }

    /**
     * Both players get the level and a deck of that many points spread by the deck weights at
     * freePool[98], as the campaign does for its computer opponent.
     */
    public final void initPlayers(int level) {
        // The one Ticker is reused for both sides, so both decks are built from the same level.
        Ticker deck = (Ticker) PooledObject.freePool[98];
        for (int side = 0; side < 2; side++) {
            TimedCounter player = players[side];
            player.level = level;
            player.index = side;
            // Default names; joinOnline overwrites them with the real players' titles.
            player.title = Base.NLS(side == 0 ? "PLAYER 1" : "PLAYER 2");
            player.subtitle = "";
            player.stepIndex = 0;
            player.enabledMask = 0;
            player.muted = false;
            player.looping = false;
            deck.advance(level, player.channelLevels);
        }
    }

    /**
     * Online battle: the local and remote profiles take the sides their index names, the remote
     * one is played from the peer's messages, and the generator starts from the match timestamp.
     * Mode 1 plays both at the agreed level with fresh decks, mode 4 with the players' own.
     */
    public final void joinOnline(int mode, PeerSession peer, MatchSeed match, TimedCounter local, TimedCounter remote) {
        // Set before anything draws from the generator, so both ends make the same random choices.
        seed = match.timestamp;
        // online must be true before startBattle, or it would reseed from the clock and drop
        // liveConnection.
        online = true;
        liveConnection = peer;
        if (mode == 1) {
            initPlayers(match.level);
        } else {
            copyUnitState(local.level, players[local.index], local);
            copyUnitState(remote.level, players[remote.index], remote);
        }
        // Titles are set after the players are built, since initPlayers writes default names.
        players[local.index].title = local.title;
        players[remote.index].title = remote.title;
        // looping makes the remote side wait for peer messages instead of touch input or the
        // computer timer.
        players[remote.index].looping = true;
        // Listening starts before the battle, so peer messages reach handleEvent from the first
        // turn.
        peer.addListener(this);
        startBattle(mode, match.battleSeed);
    }

    /**
     * Sets up the field picked by seed, both leaders and the first turn. Offline battles seed
     * the generator from the clock.
     */
    public final void startBattle(int mode, int seed) {
        matchType = mode;
        if (!online) {
            BattleScreen.seed = System.currentTimeMillis();
            liveConnection = null;
        }
        // Units, shots and texts of any earlier battle are released first.
        clearColliders();
        playerOne.index = 0;
        playerTwo.index = 1;
        // Here seed is the argument, not the static generator: seed 7 with 3 fields picks
        // fields[1].
        level = fields[seed % fields.length];
        sides = level.stages;
        for (int side = 0; side < 2; side++) {
            SpriteGroup group = sides[side];
            // The tiles are emptied so that beginTurn sees them as free.
            group.left.sprite = null;
            group.right.sprite = null;
            for (int i = 0; i < group.parts.length; i++) {
                group.parts[i].sprite = null;
            }
        }
        // The backdrop is loaded once per field and kept on the LevelData; layout reads its size,
        // so this step comes first.
        if (level.label == null) {
            level.label = CodecUtil.loadImage(level.flags);
        }
        layout();
        level.entryHeader.stop();
        // Recomputed every battle, so the upgrades follow each player's current level.
        sideStats = new ItemInfo[2][];
        for (int side = 0; side < 2; side++) {
            sideStats[side] = applyUpgrades(players[side].level);
            players[side].recomputePeriods();
            // The leader takes the left tile and the special unit (faction 6) the right one; side
            // 1 uses templates 7 and 13.
            BattleUnit leader = spawnUnit(side, 0, sides[side].left);
            leader.copyFrom((side == 0 ? GameTables.frameIndexC : GameTables.frameIndexD)[players[side].stepIndex]);
            spawnUnit(side, 6, sides[side].right);
        }
        // Side 0 always moves first.
        turn = 0;
        turnCount = 0;
        beginTurn();
    }

    /**
     * Copies the base stats and applies the upgrades installed at this level. A modifier names the
     * faction in gridX and the stat in gridY: 0 cost, 1 power, 2 range, 3 speed, 4 damage, 5
     * armor, 6 coins, 7 bonus.
     */
    public final ItemInfo[] applyUpgrades(int playerLevel) {
        ItemInfo[] out = new ItemInfo[stats.length];
        int[] values = new int[8];
        for (int i = 0; i < stats.length; i++) {
            ItemInfo base = stats[i];
            values[0] = base.cost;
            values[1] = base.power;
            values[2] = base.range;
            values[3] = base.speed;
            values[4] = base.damage;
            values[5] = base.armor;
            values[6] = base.coins;
            values[7] = base.bonus;
            // Sets 0 to playerLevel - 1 apply in order, so a level 3 player gets sets 0, 1 and 2,
            // each working on the values the earlier sets left.
            for (int k = 0; k < tileSets.length && k < playerLevel; k++) {
                Stats[] entries = tileSets[k].entries;
                for (int j = 0; j < entries.length; j++) {
                    Stats t = entries[j];
                    // i / 4 is the faction of stats[i], so i = 9 is faction 2 tier 1; a gridY
                    // outside 0..7 is ignored.
                    if (t.gridX == i / 4 && t.gridY >= 0 && t.gridY < 8) {
                        values[t.gridY] = ModifierSet.applyModifier(t, values[t.gridY]);
                    }
                }
            }
            // A new ItemInfo is built, so the base stats never change.
            ItemInfo info = new ItemInfo();
            info.id = base.id;
            info.name = base.name;
            info.description = base.description;
            info.cost = values[0];
            info.power = values[1];
            info.range = values[2];
            info.speed = values[3];
            info.damage = values[4];
            info.armor = values[5];
            info.coins = values[6];
            info.bonus = values[7];
            out[i] = info;
        }
        return out;
    }

    public final ItemInfo getUnitStatB(int side, int faction, int tier) {
        // Faction 2 tier 1 is index 9.
        return sideStats[side][faction * 4 + tier];
    }

    /**
     * A unit from the side's template, registered and then placed, so the placement grow-in
     * follows the reset that registering does. Side 1 is drawn mirrored.
     */
    public final BattleUnit spawnUnit(int side, int faction, SpriteEntry tile) {
        // Template index side * 7 + faction: side 1's leader is 7 and its special unit 13.
        BattleUnit unit = (BattleUnit) units[side * 7 + faction].createNew();
        addCollider(unit);
        unit.placeOn(tile, side == 0 ? 1 : -1);
        return unit;
    }

    public final void addCollider(UnitBase unit) {
        // Texts go to level 1, so onDraw draws them after the reels.
        colliders.addNode(unit, unit instanceof FadeEffect || unit instanceof ActionMenu ? 1 : 0);
        unit.onStop();
    }

    /**
     * A unit that is no longer listed (a shot's end sprite that already finished) is left alone,
     * so nothing goes back to its pool twice.
     */
    public final void removeCollider(UnitBase unit) {
        if (unit.cooldown != -1) {
            colliders.removeNode(unit);
            unit.release();
        }
    }

    public final void clearColliders() {
        for (int level = 0; level < 2; level++) {
            // Removes from the end of each level until its count reaches 0.
            while (colliders.levelCounts[level] > 0) {
                removeCollider(colliders.levels[level][colliders.levelCounts[level] - 1]);
            }
        }
    }

    public final void spawnLabel(int x, int y, String text, int argb) {
        // Size 40, in the same argument position as spawnFloatText's size; every call makes a new
        // FadeEffect.
        FadeEffect label = new FadeEffect();
        label.show(x, y, argb, 40, text);
        addCollider(label);
    }

    public final FadeEffect spawnFloatText(int x, int y, int argb, int size, IntBuffer text) {
        FadeEffect label = new FadeEffect();
        // toString copies the text, so the caller may reuse its buffer.
        label.show(x, y, argb, size, text.toString());
        addCollider(label);
        return label;
    }

    /**
     * The reels take the symbols of the acting side: phase 1 for side 0, 2 for side 1, 0 for the
     * computer, whose set depends on its level. A triple is only possible while the side has a
     * free tile (spriteIndex), and the tutorial's first two spins always give one.
     */
    public final void beginTurn() {
        TimedCounter army = players[turn];
        Battle reels = this.reels;
        reels.army = army;
        // Below level 10 the reels get difficulty 0, and from level 10 on they get 1.
        reels.difficulty = army.level < 10 ? 0 : 1;
        reels.setPhase(army.muted ? 0 : turn + 1);
        // Stays -1 when every tile is taken; a triple then places nothing.
        reels.spriteIndex = -1;
        SpriteEntry[] parts = sides[turn].parts;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].sprite == null) {
                reels.spriteIndex = i;
                break;
            }
        }
        // turnCount counts both sides' spins, so side 0 is paused at counts 0 and 2, which are its
        // first two turns.
        reels.paused = matchType == 3 && turn == 0 && turnCount < 4;
        reels.state = 3;
        reels.chooseImage();
        // onUpdate now waits for the computer timer, the remote spin, or handleAction.
        phase = 1;
        phaseTicks = 0;
    }

    public final void spin() {
        Battle reels = this.reels;
        reels.state = 4;
        reels.chooseImage();
        for (int i = 0; i < 3; i++) {
            // All three reels get the same target, and phase 2 steps them each frame.
            reels.tracks[i].target = 16384;
        }
        phase = 2;
        phaseTicks = 0;
    }

    /**
     * The remote player's reels land on the symbols it sent, one after another.
     */
    public final void stopOnRemoteSymbols() {
        Battle reels = this.reels;
        reels.state = 5;
        reels.chooseImage();
        int wait = 0;
        for (int i = 0; i < 3; i++) {
            Battle.seekTrack(reels.tracks[i], remoteSymbols[i], wait);
            // Each reel's wait is the sum of the earlier reels' timeLeft, so the reels stop in
            // turn.
            wait += reels.tracks[i].timeLeft;
        }
        // Only slot 0 marks a pending spin, so clearing it makes the next remote turn wait for a
        // new message.
        remoteSymbols[0] = -1;
        phase = 3;
    }

    public final void stopReels() {
        reels.beginPhase();
        phase = 3;
    }

    /**
     * The stopped symbols s give faction s % 3 + 1. A triple places a unit of that faction on
     * the planned tile. Each standing unit of the acting side then fires once per symbol of its
     * faction, the leader and the special unit once. Channels 1..9 of the
     * deck fire at their periods: 1..3 an extra shot, 4..6 a heal, 7..9 a stunning shot of the
     * faction (channel - 1) % 3 + 1.
     */
    public final void resolveSpin(int a, int b, int c) {
        int side = turn;
        TimedCounter army = players[side];
        SpriteGroup own = sides[side];
        turnCount++;
        // Symbols 4, 1 and 7 all give faction 2, a triple; it places a unit only when beginTurn
        // found a free tile.
        if (a == b && b == c && reels.spriteIndex >= 0) {
            spawnUnit(side, a % 3 + 1, own.parts[reels.spriteIndex]);
        }
        // Indexed by faction: symbols 0, 1 and 5 give one each of factions 1, 2 and 3.
        int[] shown = new int[7];
        shown[a % 3 + 1]++;
        shown[b % 3 + 1]++;
        shown[c % 3 + 1]++;
        shown[0] = 1;
        shown[6] = 1;
        // Each channel is asked once per spin, before any unit fires.
        boolean[] channels = new boolean[10];
        for (int i = 1; i < 10; i++) {
            channels[i] = army.shouldTick(ResourceEntry.entries[i]);
        }
        // Room for every tile plus the leader and the special unit.
        BattleUnit[] actors = new BattleUnit[own.parts.length + 2];
        int count = own.collectSprites(actors);
        int delay = 0;
        // Restarts for each spin; fire raises it to the latest landing.
        flightTicks = 0;
        for (int i = 0; i < count; i++) {
            BattleUnit unit = actors[i];
            // Skips units in state 6, hidden (stunned) units and dying units.
            if (unit.state == 6 || unit.hidden || unit.isDying()) {
                continue;
            }
            int faction = unit.faction;
            for (int k = 0; k < shown[faction]; k++) {
                // Each shot starts 8 ticks after the previous one, so the fourth shot of a turn
                // waits 24 ticks.
                delay = fire(unit, unit.stats.damage, delay);
            }
            if (faction >= 1 && faction <= 3) {
                if (channels[faction]) {
                    delay = fire(unit, unit.stats.damage, delay);
                }
                if (channels[faction + 3]) {
                    unit.heal(unit.stats.cost / 4);
                }
                if (channels[faction + 6]) {
                    delay = fire(unit, -unit.stats.damage, delay);
                }
            }
        }
        // Phase 4 waits for the shots to land, then ends the turn.
        phase = 4;
        phaseTicks = 0;
    }

    /**
     * One shot at a random standing unit of the other side; armor takes off damage, and a
     * negative damage stuns. Returns the delay of the next shot.
     */
    public final int fire(BattleUnit unit, int damage, int delay) {
        SpriteGroup enemy = sides[unit.side ^ 1];
        int count = 0;
        int found = enemy.collectSprites(targets);
        // Compacts the living units that are not in state 6 to the front of targets, in place.
        for (int i = 0; i < found; i++) {
            if (!targets[i].isDying() && targets[i].state != 6) {
                targets[count++] = targets[i];
            }
        }
        // With no living target there is no shot, and the delay does not advance.
        if (count == 0) {
            return delay;
        }
        // Drawing from randomInt keeps online ends in step, since both pick the same index.
        BattleUnit target = targets[randomInt(count - 1)];
        int armor = target.stats.armor;
        // Damage 10 against armor 4 deals 6, and damage 3 against armor 5 deals 0; a stun of -3
        // against armor 5 still deals -1.
        int dealt = damage < 0 ? -Math.max(1, -damage - armor) : Math.max(0, damage - armor);
        int faction = unit.faction;
        // Shot type: the leader 9, the special unit 7, and factions 1..3 their own number.
        int type = faction == 0 ? 9 : faction == 6 ? 7 : faction;
        Projectile shot = (Projectile) unit.extra.createNew();
        flightTicks = Math.max(flightTicks, shot.launch(type, unit.tier, unit, target, dealt, delay));
        addCollider(shot);
        unit.damageDealt += Math.abs(dealt);
        return delay + 8;
    }

    /**
     * Experience earned this turn raises the acting side's units, stunned units of that side
     * recover, and the other side moves.
     */
    public final void endTurn() {
        SpriteGroup own = sides[turn];
        // Only the acting side's units are updated.
        int count = own.collectSprites(sideOneUnits);
        for (int i = 0; i < count; i++) {
            BattleUnit unit = sideOneUnits[i];
            if (unit.isDying()) {
                continue;
            }
            // The reserve gathered this turn moves into rangeOffset and is cleared before
            // updateLevel runs.
            unit.rangeOffset += unit.reserve;
            unit.reserve = 0;
            unit.updateLevel(true);
            if (unit.hidden) {
                unit.reset();
            }
        }
        // The turn passes, and beginTurn readies the reels for the other side.
        turn ^= 1;
        beginTurn();
    }

    public final boolean isHumanTurn() {
        TimedCounter army = players[turn];
        // Neither the computer (muted) nor the remote player (looping).
        return !army.muted && !army.looping;
    }

    /**
     * One frame: the units, shots and effects move, then the turn steps. The computer spins 30
     * ticks into its turn and stops 40 ticks later; the remote player's reels spin once its
     * spin has arrived.
     */
    @Override
    public final void onUpdate() {
        tickCount++;
        level.entryHeader.resume();
        // Backwards, so a unit that leaves moves an already ticked one into its slot.
        for (int level = 0; level < 2; level++) {
            for (int i = colliders.levelCounts[level] - 1; i >= 0; i--) {
                // Units removed during this pass shrink the count, so indexes past it are skipped.
                if (i < colliders.levelCounts[level]) {
                    colliders.levels[level][i].onResume();
                }
            }
        }
        phaseTicks++;
        TimedCounter army = players[turn];
        Battle reels = this.reels;
        switch (phase) {
            case 1:
                // The computer spins after more than 30 ticks, the remote side once its symbols
                // have arrived, and a human through handleAction.
                if (army.muted && phaseTicks > 30 || army.looping && remoteSymbols[0] >= 0) {
                    spin();
                }
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    Battle.stepVelocity(reels.tracks[i]);
                }
                // Once the reels are ready, the computer stops them when more than 40 ticks have
                // passed since its spin, and the remote side stops on the symbols it sent.
                if (reels.isReady() && reels.state == 4) {
                    if (army.muted && phaseTicks > 40) {
                        stopReels();
                    } else if (army.looping) {
                        stopOnRemoteSymbols();
                    }
                }
                break;
            case 3: {
                boolean stopped = true;
                for (int i = 0; i < 3; i++) {
                    Track track = reels.tracks[i];
                    // Reels already at rest are left alone; stopped stays true only if every
                    // moving reel reports that it has settled.
                    if (track.velocity != 0 || track.position != track.goal) {
                        stopped &= Battle.easeTrack(track);
                    }
                }
                if (stopped) {
                    reels.state = 6;
                    reels.chooseImage();
                    int a = reels.sampleTrack(0);
                    int b = reels.sampleTrack(1);
                    int c = reels.sampleTrack(2);
                    // Only the local player's result is sent, as message 2 with three symbols,
                    // before this end resolves it.
                    if (online && !army.looping) {
                        ByteStream buffer = liveConnection.buffer;
                        buffer.clear();
                        buffer.writeByte(2);
                        buffer.writeByte(a);
                        buffer.writeByte(b);
                        buffer.writeByte(c);
                        buffer.flip();
                        liveConnection.send(buffer);
                    }
                    resolveSpin(a, b, c);
                }
                break;
            }
            case 4:
                // With flightTicks 50 the turn ends at phaseTicks 81.
                if (phaseTicks > flightTicks + 30) {
                    endTurn();
                }
                break;
            case 13:
                // Waits for the banner to close itself.
                if (!actionMenu.isOpen()) {
                    openEndScreen();
                }
                break;
        }
    }

    /**
     * Draws the field's timeline and backdrop, the units and shots by layer, the reels, then
     * the texts.
     */
    @Override
    public final void onDraw() {
        SceneNode[] nodes = level.entryHeader.nodes;
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].draw();
        }
        level.label.setMatrix(backdropTransform);
        // Level 0 onStart runs before the layers are drawn and level 1 only after the reels, so
        // the texts end up on top.
        for (int i = 0; i < colliders.levelCounts[0]; i++) {
            colliders.levels[0][i].onStart();
        }
        for (int i = 0; i < layers.length; i++) {
            ObjectList list = layers[i];
            for (int k = 0; k < list.size; k++) {
                ((SceneNode) list.elements[k]).draw();
            }
            // Each list is cleared after drawing, so the next frame starts empty.
            list.clear();
        }
        drawReels();
        for (int i = 0; i < colliders.levelCounts[1]; i++) {
            colliders.levels[1][i].onStart();
        }
    }

    /**
     * The reel panel (imageA) stands with its origin at the bottom centre of the screen. Parts
     * 5, 7 and 9 are the reel windows and part 2 the action button; drawBoard places the touch
     * regions 10..16 on the same parts.
     */
    public final void drawReels() {
        Battle reels = this.reels;
        // Positions are 16.16: a screen 800 wide puts the origin at 400 << 16.
        reels.origin.translateX = Game.width / 2 << 16;
        reels.origin.translateY = Game.height << 16;
        DisplayItem panel = reels.imageA;
        panel.drawPart(0, reels.origin);
        int[] windows = new int[]{5, 7, 9};
        FixedBox bounds = DisplayItem.tmpBounds;
        for (int i = 0; i < 3; i++) {
            // computeBounds fills the shared DisplayItem.tmpBounds, which is read through bounds.
            panel.computeBounds(0, windows[i]);
            Track track = reels.tracks[i];
            reels.drawFrame(reels.origin.translateX + bounds.centerX(), reels.origin.translateY + bounds.top, track.position, track.samples);
        }
        panel.computeBounds(0, 2);
        reels.tempPoint.translateX = reels.origin.translateX + bounds.centerX();
        reels.tempPoint.translateY = reels.origin.translateY + bounds.centerY();
        // The button image advances one frame every 4 ticks; max(1, ...) keeps the modulo off zero
        // when the image has no frames.
        reels.currentImage.drawPart(tickCount / 4 % Math.max(1, reels.currentImage.frameTotal), reels.tempPoint);
        reels.drawOverlay(true);
    }

    @Override
    public final void onShow() {
        screenHeight = Game.height;
        // Built on the first show only and kept for later battles.
        if (pauseMenu == null) {
            quitPrompt = new MainScreen(new String[]{Base.NLS("Do you really want to quit?")});
            pauseMenu = new PauseMenu();
            pauseMenu.label = Base.NLS("QUIT");
            pauseMenu.listenTarget = quitPrompt;
        }
    }

    /**
     * Tiles follow the screen size, and the field's backdrop fills the width and stands on the
     * bottom, scaled as 600 units high.
     */
    public final void layout() {
        screenHeight = Game.height;
        sides[0].update();
        sides[1].update();
        SpriteItem backdrop = level.label;
        FixedAffine2 m = backdropTransform;
        m.reset();
        // 16.16 scales: width 800 over a backdrop 400 wide gives 2.0, and height 900 over 600
        // gives 1.5.
        m.setScale((Game.width << 16) / backdrop.width, (Game.height << 16) / 600);
        m.translate(0, -backdrop.height << 16);
        m.translateY += Game.height << 16;
    }

    @Override
    public final void onSurfaceChanged(int w, int h) {
        // Read before Game.instance.update, so the colliders get the size before and after the
        // change.
        int oldWidth = Game.width;
        int oldHeight = Game.height;
        Game.instance.update();
        layout();
        level.entryHeader.rescaleNodes();
        for (int level = 0; level < 2; level++) {
            for (int i = 0; i < colliders.levelCounts[level]; i++) {
                colliders.levels[level][i].onBounds(oldWidth, oldHeight, Game.width, Game.height);
            }
        }
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        touchKey = reels.canvas.getValueAt(x, y);
    }

    @Override
    public final void onPointerReleased(int x, int y) {
        int key = reels.canvas.getValueAt(x, y);
        // A release counts only on the region that was pressed, so sliding off a button cancels
        // it.
        if (key == touchKey && key != -1) {
            handleAction(key);
        }
        touchKey = -1;
    }

    /**
     * ENTER acts as the button.
     */
    @Override
    public final void onKeyPressed(int key) {
        if (key == 13) {
            handleAction(10);
        }
    }

    /**
     * MENU and BACK open the pause menu.
     */
    @Override
    public final void onKeyReleased(int key) {
        if (key == 1 || key == 2) {
            handleAction(14);
        }
    }

    /**
     * 10 is the button, 11..13 the reels (both spin, then stop), 14 opens the pause menu, 15
     * cycles the acting player's leader skin. 16 has no action.
     */
    public final void handleAction(int key) {
        // No input between battles or while the end banner shows.
        if (phase == 13 || phase == 0) {
            return;
        }
        if (key == 14) {
            // The pause menu returns to this screen.
            pauseMenu.parent = this;
            GameLoader.instance2.switchScreen(pauseMenu);
        } else if (key >= 10 && key <= 13 && isHumanTurn()) {
            // The button and the reels act only on a human turn: they spin while waiting and stop
            // once the reels are ready.
            if (phase == 1) {
                spin();
            } else if (phase == 2 && reels.isReady()) {
                stopReels();
            }
        } else if (key == 15 && isHumanTurn() && players[turn].nextStep()) {
            short[] skins = turn == 0 ? GameTables.frameIndexC : GameTables.frameIndexD;
            BattleUnit leader = sides[turn].left.sprite;
            if (leader != null) {
                leader.copyFrom(skins[players[turn].stepIndex]);
            }
        }
    }

    /**
     * Peer messages: 2 is a spin (three symbols), 3 a surrender. Events 2 and 3 mean the link is
     * lost, which ends the battle as a disconnect won by the side that stayed.
     */
    @Override
    public final void handleEvent(int type, Object source, Object data) {
        // Only the battle's own connection is handled.
        if (source != liveConnection) {
            return;
        }
        // If side 0 is the remote one, the local player is side 1.
        int localSide = players[0].looping ? 1 : 0;
        if (type == 2 || type == 3) {
            finish(localSide, false, true);
            return;
        }
        ByteStream buffer;
        // Drains every queued packet; each one is read through the same scratch view, so its bytes
        // are used before the next call.
        while ((buffer = liveConnection.nextBuffer()) != null) {
            int message = buffer.readByte();
            if (message == 2) {
                remoteSymbols[0] = buffer.readByte();
                remoteSymbols[1] = buffer.readByte();
                remoteSymbols[2] = buffer.readByte();
            } else if (message == 3) {
                // The peer surrendered, so the local side wins.
                finish(localSide, false, false);
                return;
            }
        }
    }

    /**
     * Ends the battle. After a leader's death the other side wins; otherwise the local player
     * (the acting one in hotseat) surrenders, and the peer is told.
     */
    public final void openEndScreen() {
        if (phase == 13) {
            // actionMenu.side is the loser, so the other side wins.
            finish(actionMenu.side ^ 1, false, false);
            return;
        }
        // The acting side on a human turn; otherwise the local side, while the computer or the
        // peer acts.
        int side = isHumanTurn() ? turn : turn ^ 1;
        if (online) {
            ByteStream buffer = liveConnection.buffer;
            buffer.clear();
            buffer.writeByte(3);
            buffer.flip();
            liveConnection.send(buffer);
        }
        // The surrendering side loses, so the other side wins.
        finish(side ^ 1, true, false);
    }

    /**
     * The result goes to the screen that started the battle: the campaign map (mode 2) or the
     * ranked screen (mode 4), which is shown; the other modes go back to the parent.
     */
    public final void finish(int winner, boolean surrendered, boolean disconnected) {
        // phase 0 keeps a screen that still ticks this one during the fade from ending it again
        phase = 0;
        actionMenu.open = false;
        clearColliders();
        // Listening stops before the connection is dropped, so no late message reaches this
        // screen.
        if (liveConnection != null) {
            liveConnection.removeListener(this);
            liveConnection = null;
        }
        online = false;
        Activity next = parent;
        if (matchType == 4) {
            RankingScreen.INSTANCE.applyRoundResult(winner, surrendered, disconnected, false);
            next = RankingScreen.INSTANCE;
        } else if (matchType == 2) {
            // The campaign also gets playerOne's leader skin; next is not changed here, so the
            // parent follows.
            GameScreen2.instance.onBattleResult(winner, playerOne.stepIndex, surrendered);
        }
        GameLoader.instance2.switchScreen(next);
    }
}
