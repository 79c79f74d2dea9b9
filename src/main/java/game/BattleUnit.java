/*
 * Represents one animated battle unit on a board tile: placing, levelling, damage, healing and
 * death, plus a per-tick state machine that drives its sprite. placeOn links the unit to a tile
 * and starts a delayed grow-in; onResume advances the state each tick and onStart queues the
 * sprites for drawing. Damage, death and levelling change hp, state and animation and can chain to
 * other units through BattleScreen.instance. Many methods share the static DisplayItem.tmpBounds
 * box filled by positionSprite, so its result must be read before the next call overwrites it.
 */
package game;

import util.ByteArrayUtil;
import app.core.IntBuffer;
import app.geometry.FixedBox;
import app.geometry.IntPair;
import graphics.DisplayItem;
import mojo.Base;
import mojo.DataReader;
import mojo.PooledObject;

public final class BattleUnit extends UnitBase
{
	/**
	 * Shadow sprite ids, indexed by tier - 1 + side * 3 in updateLevel: three tiers for side 0,
	 * then three for side 1.
	 */
	public static final int[] SPRITE_IDS = new int[]{99, 100, 101, 140, 141, 142};
	public static BattleUnit TEMPLATE = new BattleUnit();
	public byte faction;
	public byte side;
	/**
	 * Main sprite animator; its scale and position are reset from scale, tileSize and
	 * screenX/screenY whenever these change.
	 */
	public PulseAnimation renderer = new PulseAnimation();
	public int animationId;
	public short[] idleFrames;
	public short[] hitFrames;
	public short[] attackFrames;
	public int defaultAnim;
	public int restAnim;
	public int deathEffectId;
	public int effectOffset;
	public int animSlot;
	public int frameGroup;
	public Projectile extra;
	public boolean moving;
	public boolean hidden;
	public boolean flagged;
	public ItemInfo stats;
	public int tier;
	public int rangeOffset;
	public int reserve;
	public int damageDealt;
	public int turnCount;
	public int hp;
	public int xp;
	public int nextEffectTick;
	public PoolableSprite ownEffect;
	public int effectId;
	public int endTick;
	public SpriteEntry tile;
	public int tileSize;
	/**
	 * Animation state read by onResume: 1 idle, 2 hit reaction, 3 attack loop, 4 timed effect
	 * until endTick, 5 dying, 6 delayed grow-in, 7 shrink-out.
	 */
	public int state;
	public int screenX;
	public int screenY;
	/**
	 * 16.16 fixed-point sprite scale: 0x10000 is full size and 2048 is the smallest size used.
	 */
	public int scale;
	/**
	 * Ticks to wait in state 6 before growing; onStart draws nothing while it is above zero.
	 */
	public int cooldown2;
	public PulseAnimation shadowRenderer = new PulseAnimation();
	public int spareCount;
	public BattleUnit parent;

	/**
	 * Links the unit and tile both ways and starts state 6 at scale 2048, so after 18 idle ticks
	 * the unit grows into view.
	 */
	public final void placeOn(SpriteEntry tile, int size)
	{
		tile.sprite = this;
		this.screenX = tile.screenX;
		this.screenY = tile.screenY;
		this.tile = tile;
		this.tileSize = size;
		this.state = 6;
		this.scale = 2048;
		this.cooldown2 = 18;
		this.renderer.setScale(this.tileSize * 2048, 2048);
		this.renderer.setPosition(this.screenX, this.screenY);
		this.renderer.blendMode = this.isSpecial() ? 1 : 0;
		// factions 1, 2 and 3
		if ((1 << this.faction & 0xe) != 0)
		{
			VoiceManager.playRandom(188, 2);
			PoolableSprite.obtainFromPool(42, this.screenX, this.screenY, 0);
		}
		else if (this.isSpecial())
		{
			VoiceManager.play(162);
		}
	}

	public final void refreshAnim()
	{
		if (this.hidden)
		{
			this.startEffect(39);
		}
		else
		{
			DisplayItem target = DisplayItem.displayPool[this.animationId];

			if (this.renderer.frames != target)
			{
				this.renderer.frames = target;
				this.renderer.configure(0, false, target.colorOffset, 1);
			}

		}
	}

	/**
	 * Tier is the count of thresholds[1..3] that xp's threshold plus rangeOffset reaches, giving 0
	 * to 3; for example a total between thresholds[2] and thresholds[3] stops the loop at 3 and
	 * yields tier 2. A tier change reloads stats and refills hp to stats.cost, and returns true
	 * only when the tier changed.
	 */
	public final boolean updateLevel(boolean banner)
	{
		int xpTotal = GameTables.thresholds[this.xp] + this.rangeOffset;
		int newTier = 1;

		while (newTier < 4 && xpTotal >= GameTables.thresholds[newTier])
			++newTier;

		--newTier;
		if (newTier == this.tier)
		{
			return false;
		}
		else
		{
			this.tier = newTier;
			BattleScreen battle = BattleScreen.instance;
			this.stats = battle.getUnitStatB(this.side, this.faction, newTier);
			this.hp = this.stats.cost;
			// Only factions 1 to 3 above tier 0 get a shadow sprite; for side 1 at tier 2 the
			// index is 1 + 3 = 4, id 141.
			this.moving = newTier > 0 && (1 << this.faction & 0xe) != 0;
			if (this.moving)
			{
				int index = newTier - 1 + this.side * 3;
				int shadowId = SPRITE_IDS[index];
				PulseAnimation shadow = this.shadowRenderer;
				shadow.blendMode = 1;
				shadow.frames = DisplayItem.displayPool[shadowId];
				shadow.restart(false);
			}

			if (banner)
			{
				this.spawnEffect(31, 0);
				VoiceManager.play(175);
			}

			return true;
		}
	}

	@Override
	public final void onStart()
	{
		// The unit stays undrawn until the placeOn delay has run out.
		if (this.cooldown2 <= 0)
		{
			int depth = this.tile.width + 1;
			if (this.state != 6 && this.moving)
			{
				// The shadow is centred on the animSlot part of the current frame, so it follows
				// the animation.
				this.positionSprite(this.renderer.frames.poolIndex, this.animSlot);
				FixedBox bounds = DisplayItem.tmpBounds;
				this.shadowRenderer.setPosition(bounds.centerX(), bounds.centerY());
				BattleScreen.addSprite(this.shadowRenderer, depth);
			}

			BattleScreen.addSprite(this.renderer, depth);
		}
	}

	@Override
	public final void onResume()
	{
		// While an effect is active, spawns a particle at a random point within a quarter of the
		// bounds' size around the centre, then schedules the next one 20 to 30 ticks later.
		if (this.effectId > 0 && BattleScreen.tickCount > this.nextEffectTick)
		{
			this.syncPosition();
			FixedBox bounds = DisplayItem.tmpBounds;
			// With bounds 40 wide, spreadX is 10 and the offset spans -10..10, 21 values; the
			// 48-bit seed shifted right by 17 leaves 31 bits, so the modulo input is never
			// negative.
			int spreadX = (bounds.right - bounds.left) / 4;
			int spreadY = (bounds.bottom - bounds.top) / 4;
			int centerX = bounds.centerX();
			int minX = -spreadX;
			// inline linear congruential step on the shared random seed
			int x = (int) ((ByteArrayUtil.seed = ByteArrayUtil.seed * 25214903917L + 11L & 0xffffffffffffL) >> 17) % (spreadX - minX + 1) + minX + centerX;
			int centerY = bounds.centerY();
			int minY = -spreadY;
			int y = (int) ((ByteArrayUtil.seed = ByteArrayUtil.seed * 25214903917L + 11L & 0xffffffffffffL) >> 17) % (spreadY - minY + 1) + minY
					+ centerY;
			PoolableSprite.obtainFromPool(this.effectId, x, y, ByteArrayUtil.nextInt(411776));
			int tick = BattleScreen.tickCount;
			this.nextEffectTick = (int) ((ByteArrayUtil.seed = ByteArrayUtil.seed * 25214903917L + 11L & 0xffffffffffffL) >> 17) % 11 + 20 + tick;
		}

		switch (this.state)
		{
			// Idle: each time the loop ends, picks the base animation or, when nextInt(99) is
			// below 20, a random idle variant.
			case 1:
				if (!this.renderer.hasMore())
				{
					int animId = this.animationId;
					if (ByteArrayUtil.nextInt(99) < 20)
					{
						short[] idle = this.idleFrames;
						animId = idle[ByteArrayUtil.nextInt(idle.length - 1)];
					}

					DisplayItem item = DisplayItem.displayPool[animId];
					this.renderer.frames = item;
					this.renderer.configure(0, false, item.colorOffset, 1);
				}

				this.renderer.advance();
				this.shadowRenderer.advance();
				return;
			// Hit reaction plays once and then returns to idle.
			case 2:
				this.renderer.advance();
				if (!this.renderer.hasMore())
				{
					this.state = 1;
					this.refreshAnim();
				}
				return;
			case 3:
				if (!this.renderer.hasMore())
				{
					short attackId = this.attackFrames[ByteArrayUtil.nextInt(this.attackFrames.length - 1)];
					this.renderer.frames = DisplayItem.displayPool[attackId];
					this.renderer.restart(false);
				}
				this.renderer.advance();
				this.shadowRenderer.advance();
				return;
			// Timed state: after endTick it returns to idle, removes the attached ownEffect and
			// spawns the death effect.
			case 4:
				this.renderer.advance();
				if (BattleScreen.tickCount > this.endTick)
				{
					this.state = 1;
					this.refreshAnim();
					BattleScreen.instance.removeCollider(this.ownEffect);
					this.spawnEffect(this.deathEffectId, 0);
					VoiceManager.play(177);
				}
				return;
			// Dying: the unit is removed from the screen once the death animation finishes.
			case 5:
				this.renderer.advance();
				if (!this.renderer.hasMore())
				{
					BattleScreen.instance.removeCollider(this);
				}
				return;
			case 6:
				// Post-decrement: with cooldown2 18 the method returns for 18 ticks and grows on
				// the 19th.
				if (this.cooldown2-- > 0)
				{
					return;
				}
				// Growing from 2048 by 6553 per tick passes 0x10000 on the tenth step (2048 + 10 *
				// 6553 = 67578) and is clamped there.
				this.scale += 6553;
				if (this.scale >= 0x10000)
				{
					this.scale = 0x10000;
					this.state = 1;
				}
				break;
			case 7:
				this.scale -= 6553;
				if (this.scale <= 2048)
				{
					this.scale = 2048;
					this.state = 1;
				}
				break;
			default:
				return;
		}

		// Only states 6 and 7 reach this line; the other cases return earlier, and x is scaled by
		// tileSize as well.
		this.renderer.setScale(this.tileSize * this.scale, this.scale);
	}

	/**
	 * Copies animation and effect ids from the pooled template at srcId and reapplies the base
	 * animation.
	 */
	public final void copyFrom(int srcId)
	{
		BattleUnit src = (BattleUnit) PooledObject.freePool[srcId];
		this.animationId = src.animationId;
		this.idleFrames = src.idleFrames;
		this.hitFrames = src.hitFrames;
		this.attackFrames = src.attackFrames;
		this.defaultAnim = src.defaultAnim;
		this.restAnim = src.restAnim;
		this.deathEffectId = src.deathEffectId;
		this.effectOffset = src.effectOffset;
		this.animSlot = src.animSlot;
		this.frameGroup = src.frameGroup;
		this.refreshAnim();
	}

	public final boolean isPlayer()
	{
		return this.faction == 0;
	}

	public final boolean isDying()
	{
		return this.state == 5;
	}

	/**
	 * Spawns effect id at the centre of the frameGroup part, scaled by effectOffset on both axes.
	 */
	public final PoolableSprite spawnEffect(int id, int alpha)
	{
		this.syncPosition();
		PoolableSprite ent = PoolableSprite.obtainFromPool(id, DisplayItem.tmpBounds.centerX(), DisplayItem.tmpBounds.centerY(), alpha);
		ent.shape.setScale(this.effectOffset, this.effectOffset);
		return ent;
	}

	/**
	 * Copies template data. Runtime state is carried over by copyFrom.
	 */
	@Override
	public final void init(PooledObject src)
	{
		BattleUnit obj = (BattleUnit) src;
		this.faction = obj.faction;
		this.side = obj.side;
		this.animationId = obj.animationId;
		this.idleFrames = obj.idleFrames;
		this.hitFrames = obj.hitFrames;
		this.attackFrames = obj.attackFrames;
		this.defaultAnim = obj.defaultAnim;
		this.restAnim = obj.restAnim;
		this.deathEffectId = obj.deathEffectId;
		this.effectOffset = obj.effectOffset;
		this.animSlot = obj.animSlot;
		this.frameGroup = obj.frameGroup;
		this.extra = obj.extra;
		this.copyFrom(obj);
	}

	/**
	 * Ignored while dying. hp is floored at 0 and any positive damage shows a red "-N HP" text.
	 */
	public final void takeDamage(int dmg)
	{
		if (this.state == 5)
		{
			return;
		}
		else
		{
			this.hp = Math.max(0, this.hp - dmg);
			if (dmg > 0)
			{
				IntBuffer tmpBuf = VoiceManager.reelCache;
				tmpBuf.length = 0;
				tmpBuf.appendChar('-');
				tmpBuf.appendInt(dmg);
				tmpBuf.appendChar(' ');
				tmpBuf.append(Base.NLS("HP"));
				this.showFloatingText(tmpBuf, 0xff0000);
			}

			if (this.hp > 0)
			{
				this.state = 2;
				short[] hits = this.hitFrames;
				this.setAnim(hits[ByteArrayUtil.nextInt(hits.length - 1)]);
				if (this.isSpecial())
				{
					VoiceManager.play(161);
				}
				else
				{
					VoiceManager.playRandom(166, 5);
				}

			}
			else
			{
				// On death the tile is freed at once so another unit can take it, and any running
				// effect is cleared before the rest animation starts.
				this.state = 5;
				this.tile.sprite = null;
				if (this.isSpecial())
				{
					VoiceManager.play(160);
				}
				else
				{
					VoiceManager.playRandom(144, 3);
				}

				this.hidden = false;
				if (this.effectId != -1)
				{
					this.effectId = -1;
					this.refreshAnim();
				}

				this.renderer.frames = DisplayItem.displayPool[this.restAnim];
				this.renderer.restart(false);
				if (this.deathEffectId != -1)
				{
					this.spawnEffect(this.deathEffectId, ByteArrayUtil.nextInt(411776));
				}

				// When a faction-0 unit dies, every visible unit with attack frames on the
				// opposite side (side ^ 1) is reset into the attack loop, and the action menu
				// opens at this tile if it isn't open already.
				if (this.isPlayer())
				{
					BattleScreen battle = BattleScreen.instance;
					int count = battle.sides[this.side ^ 1].collectSprites(battle.sideOneUnits);

					for (int i = 0; i < count; ++i)
					{
						BattleUnit unit = battle.sideOneUnits[i];

						if (!unit.hidden && unit.attackFrames != null)
						{
							if (unit.attackFrames.length != 0)
							{
								unit.reset();
								unit.state = 3;
								short[] attacks = unit.attackFrames;
								short attackId = attacks[ByteArrayUtil.nextInt(attacks.length - 1)];
								DisplayItem item = DisplayItem.displayPool[attackId];
								PulseAnimation anim = unit.renderer;
								anim.frames = item;
								anim.restart(false);
							}
						}
					}

					if (!battle.actionMenu.isOpen())
					{
						// Tile coordinates are 16.16 fixed point; the shift turns them into
						// pixels.
						int menuX = this.tile.screenX >> 16;
						int bottomY = BattleScreen.screenHeight - 60;
						battle.actionMenu.setup(this.side, menuX, bottomY, 0, 100);
						BattleScreen.instance.addCollider(battle.actionMenu);
						battle.phase = 13;
					}
				}

				// A dying unit of factions 1 to 3 passes a fifth of its stats.cost to the unit on
				// the left tile of side tile.offset; a cost of 250 deals 50, and that unit's own
				// takeDamage may chain further.
				if ((1 << this.faction & 0xe) != 0)
				{
					BattleScreen battle = BattleScreen.instance;
					BattleUnit leader = battle.sides[this.tile.offset].left.sprite;
					if (leader != null)
					{
						leader.takeDamage(this.stats.cost / 5);
					}
				}

				this.moving = false;
				this.hidden = false;
			}
		}
	}

	public final boolean isSpecial()
	{
		return this.faction == 6;
	}

	/**
	 * Heals up to stats.cost: at hp 80, cost 100 and amount 50, target is 100 and delta 20, shown
	 * as "+20 HP". The effect and sound play even at full hp.
	 */
	public final void heal(int amount)
	{
		int target = Math.min(this.hp + amount, this.stats.cost);
		int delta = target - this.hp;
		if (delta > 0)
		{
			this.hp += delta;
			IntBuffer tmpBuf = VoiceManager.reelCache;
			tmpBuf.length = 0;
			tmpBuf.appendChar('+');
			tmpBuf.appendInt(delta);
			tmpBuf.appendChar(' ');
			tmpBuf.append(Base.NLS("HP"));
			FadeEffect text = this.showFloatingText(tmpBuf, 0xff00);
			// height * 1 << 16 parses as height << 16, moving the green text down one text height
			// in fixed point.
			text.originY += text.sprite.getHeight() * 1 << 16;
		}

		this.spawnEffect(37, 0);
		VoiceManager.play(181);
	}

	/**
	 * Restarts only when the animation changes, so repeated calls don't reset a running animation.
	 */
	public final void setAnim(int id)
	{
		PulseAnimation scene = this.renderer;
		if (scene.frames.poolIndex != id)
		{
			scene.frames = DisplayItem.displayPool[id];
			scene.restart(false);
		}
	}

	/**
	 * Finds the 10-int record of animSlot in the base animation's matrix data and returns its
	 * anchor as a pixel position in the shared tmpTransform pair. Word 9 packs a count in its top
	 * byte and a colour in its low 24 bits; a nonzero count applies a curve segment for the
	 * current frame first.
	 */
	public final IntPair getSpriteCoords()
	{
		int animId = this.animationId;
		int slotId = this.animSlot;
		DisplayItem item = DisplayItem.displayPool[animId];
		int entryIdx = -1;
		int i = 0;
		int offset = item.dataStart;

		while (i < item.itemCount)
		{
			int currentSlot = DisplayItem.matrixData[offset + 0] & 0xffff;
			if (currentSlot == slotId)
			{
				entryIdx = i;
				break;
			}

			++i;
			offset += 10;
		}

		int frame = this.renderer.currentFrame;
		int entryStart = entryIdx * 10 + item.dataStart;

		int mapR = DisplayItem.matrixData[entryStart + 9];
		int mapGA = mapR >> 24 & 255;
		int mapTintColor = mapR & 16777215;
		if (mapGA > 0)
		{
			item.applyCurveSegment(entryIdx, frame, mapGA, mapTintColor);
		}

		int reelX = DisplayItem.matrixData[entryStart + 8];
		int reelY = DisplayItem.matrixData[entryStart + 7];
		IntPair pair = DisplayItem.tmpTransform;
		pair.x = this.tileSize * reelX + this.screenX;
		pair.y = this.screenY + reelY;
		return pair;
	}

	public final void syncPosition()
	{
		this.positionSprite(this.animationId, this.frameGroup);
		boolean visible = DisplayItem.visible;
	}

	public final void showBanner(int optArgb, String label)
	{
		this.positionSprite(this.animationId, this.animSlot);
		int textCX = DisplayItem.tmpBounds.centerX();
		int textCY = DisplayItem.tmpBounds.centerY();
		BattleScreen.instance.spawnLabel(textCX, textCY, label, optArgb);
	}

	/**
	 * Scans the item's 10-int records for one whose first word has slotId in its low 16 bits (idx
	 * stays -1 if none) and computes that part's bounds for the current frame. The horizontal
	 * centre is multiplied by tileSize and moved to screenX while the width is kept; the vertical
	 * bounds are only shifted by screenY.
	 */
	public final void positionSprite(int itemId, int slotId)
	{
		DisplayItem item = DisplayItem.displayPool[itemId];
		int idx = -1;
		int i = 0;

		for (int offset = item.dataStart; i < item.itemCount; offset += 10)
		{
			int currentSlot = DisplayItem.matrixData[offset + 0] & 0xffff;
			if (currentSlot == slotId)
			{
				idx = i;
				break;
			}

			++i;
		}

		item.computeBounds(this.renderer.currentFrame, idx);
		FixedBox out = DisplayItem.tmpBounds;
		int width = out.right - out.left;
		int half = width / 2;
		out.left = (out.left + half) * this.tileSize + this.screenX - half;
		out.right = out.left + width;
		out.top += this.screenY;
		out.bottom += this.screenY;
	}

	/**
	 * No effect for faction 6. Choosing a new effect schedules its first particle within the next
	 * few ticks; choosing the same one keeps the schedule.
	 */
	public final void startEffect(int id)
	{
		if (this.faction != 6)
		{
			if (this.effectId != id)
			{
				this.effectId = id;
				int tick = BattleScreen.tickCount;
				this.nextEffectTick = ByteArrayUtil.nextInt(4) + tick;
			}

			this.setAnim(this.defaultAnim);
		}
	}

	public final FadeEffect showFloatingText(IntBuffer text, int color)
	{
		this.positionSprite(this.animationId, this.animSlot);
		int textCX = DisplayItem.tmpBounds.centerX();
		int textCY = DisplayItem.tmpBounds.centerY();
		return BattleScreen.instance.spawnFloatText(textCX, textCY, color, 20, text);
	}

	/**
	 * Returns to full-size idle with no effect or delay pending.
	 */
	public final void reset()
	{
		this.hidden = false;
		this.nextEffectTick = -1;
		this.effectId = -1;
		this.cooldown2 = 0;
		this.scale = 0x10000;
		this.renderer.setScale(this.tileSize * 0x10000, 0x10000);
		this.state = 1;
		this.refreshAnim();
	}

	@Override
	public final PooledObject createNew()
	{
		return obtain(TEMPLATE, this);
	}

	@Override
	public final PooledObject allocate()
	{
		return new BattleUnit();
	}

	/**
	 * Fields are read in a fixed order that must match the data stream.
	 */
	@Override
	public final void render(DataReader dis)
	{
		this.faction = (byte) dis.readByte();
		this.side = (byte) dis.readByte();
		this.animationId = dis.readIndex();
		this.idleFrames = dis.readShortArray();
		this.hitFrames = dis.readShortArray();
		this.attackFrames = dis.readShortArray();
		this.defaultAnim = dis.readIndex();
		this.restAnim = dis.readIndex();
		this.deathEffectId = dis.readIndex();
		this.effectOffset = dis.readInt();
		this.animSlot = dis.readIndex();
		this.frameGroup = dis.readIndex();
		this.extra = (Projectile) dis.readEntryDirect();
	}

	/**
	 * Clears progress and effects and resets hp to tier-0 stats before the idle reset.
	 */
	@Override
	public final void onStop()
	{
		this.hidden = false;
		this.moving = false;
		this.flagged = false;
		this.nextEffectTick = -1;
		this.effectId = -1;
		this.xp = 0;
		this.tier = 0;
		this.rangeOffset = 0;
		this.reserve = 0;
		this.damageDealt = 0;
		this.turnCount = 0;
		BattleScreen battle = BattleScreen.instance;
		this.stats = battle.getUnitStatB(this.side, this.faction, 0);
		this.hp = this.stats.cost;
		this.reset();
	}

	/**
	 * Keeps the unit and renderer on its tile's position when the layout changes.
	 */
	@Override
	public final void onBounds(int x, int y, int width, int height)
	{
		if (this.tile != null)
		{
			this.screenX = this.tile.screenX;
			this.screenY = this.tile.screenY;
			this.renderer.setPosition(this.screenX, this.screenY);
		}

	}
}
