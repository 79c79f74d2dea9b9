/*
 * Drives one pooled attack shot from an owner unit to a target unit, either as a moving bolt
 * (positive speed) or as a stretched beam (zero or negative speed). render loads its visuals and
 * speed from a DataReader, and init copies them from a pooled source. launch then fixes owner,
 * target, delay and flight length before onResume runs once per tick. onResume waits out the
 * delay, sets up position, rotation, sound and effect sprites on the tick the delay reaches zero,
 * then steps until remainingSteps runs out and applies damage, rewards and end effects before
 * removing itself from BattleScreen. onBounds rescales its coordinates when the display size
 * changes.
 */
package game;

import app.geometry.FixedBox;
import app.geometry.IntPair;
import app.logging.ParcelCodec;
import graphics.DisplayItem;
import util.ByteArrayUtil;
import mojo.DataReader;
import mojo.Game;
import mojo.PooledObject;

public final class Projectile extends UnitBase {
  /**
   * Template handed to PooledObject.obtain in createNew.
   */
  public static Projectile PROTOTYPE = new Projectile();
  /**
   * Positive values are a per-tick travel distance that launch turns into a velocity; otherwise
   * the shot is drawn as a beam, and a negative value encodes its step count.
   */
  public int speed;
  /**
   * Cross-axis scale of the beam transform, also applied to the head and tail sprites.
   */
  public int scaleFactor;
  public int colorIndex;
  public int effectId;
  public int secondEffectId;
  /**
   * Impact effect for a moving shot whose speedLevel is 0; render defaults it to secondEffectId.
   */
  public int endEffectId;
  public int type;
  public int typeLevel;
  public BattleUnit owner;
  public BattleUnit target;
  public int posX;
  public int posY;
  /**
   * For moving shots this is the per-tick offset; for beams onResume reuses velX and velY to hold
   * the target's end point, which onBounds relies on.
   */
  public int velX;
  public int velY;
  public int remainingSteps;
  public int hitCount;
  /**
   * Its sign selects the impact: negative hides the target and damages it by the magnitude,
   * positive damages and feeds rewards, zero only shows labels or effects.
   */
  public int speedLevel;
  /**
   * Ticks to wait before setup; onResume decrements it every tick and treats a negative value as
   * in flight.
   */
  public int delay;
  public PulseAnimation transform = new PulseAnimation();
  /**
   * Sound player of a beam, stopped on impact.
   */
  public MusicPlayer trail;
  public PoolableSprite headSprite;
  public PoolableSprite tailSprite;

  @Override
  public final void init(PooledObject source) {
    Projectile proj = (Projectile) source;
    this.colorIndex = proj.colorIndex;
    this.effectId = proj.effectId;
    this.secondEffectId = proj.secondEffectId;
    this.endEffectId = proj.endEffectId;
    this.speed = proj.speed;
    this.scaleFactor = proj.scaleFactor;
    this.copyFrom(proj);
  }

  @Override
  public final PooledObject createNew() {
    return PooledObject.obtain(
        PROTOTYPE,
        this
    );
  }

  @Override
  public final PooledObject allocate() {
    return new Projectile();
  }

  @Override
  public final void onResume() {
    Projectile projectile = this;
    // delay keeps the value from before the decrement, so setup runs once, on the tick it was 0,
    // and the next tick sees a negative value.
    int delay = projectile.delay--;
    if (delay == 0) {
      IntPair pos = projectile.owner.getSpriteCoords();
      int fromX = pos.x;
      int fromY = pos.y;
      // syncPosition runs before the shared tmpBounds is read for the aim point, the same order
      // launch uses.
      projectile.target.syncPosition();
      FixedBox bounds = DisplayItem.tmpBounds;
      int targetX = bounds.centerX();
      int targetY = bounds.centerY();
      if (projectile.speed > 0) {
        projectile.posX = fromX;
        projectile.posY = fromY;
        int angle = ParcelCodec.atan2Fixed(projectile.velY, projectile.velX);
        // Moving shots keep unit scale and face along the velocity computed in launch.
        projectile.transform.setScale(65536, 65536);
        projectile.transform.setRotation(angle);
        projectile.transform.setPosition(fromX, fromY);
        projectile.playSound();
        if (projectile.effectId != -1) {
          PoolableSprite.obtainFromPool(projectile.effectId, projectile.posX, projectile.posY, ByteArrayUtil.nextInt(411776));
        }
      } else {
        projectile.posX = fromX;
        projectile.posY = fromY;
        // From here velX and velY store the beam's end point, not a velocity.
        projectile.velX = targetX;
        projectile.velY = targetY;
        int dx = targetX - fromX;
        int dy = targetY - fromY;
        // The beam's length comes from the start-to-target distance divided by 256; its thickness
        // comes from scaleFactor.
        int dist = ParcelCodec.hypotFixed(dx, dy) / 256;
        int angle = ParcelCodec.atan2Fixed(dy, dx);
        projectile.transform.setScale(dist, projectile.scaleFactor);
        projectile.transform.setRotation(angle);
        projectile.transform.setPosition(fromX, fromY);
        projectile.trail = projectile.playSound();
        // Gives 35 for speedLevel 0, 0 for positive and 39 for negative, so speedLevel -2 plays 39
        // on the target.
        int animId = projectile.speedLevel == 0 ? 35 : projectile.speedLevel > 0 ? 0 : 39;
        if (!projectile.target.isDying()) {
          projectile.target.startEffect(animId);
        }
        // Cleared first so that impact only removes sprites created for this launch.
        projectile.tailSprite = null;
        projectile.headSprite = null;
        if (projectile.effectId != -1) {
          projectile.headSprite = PoolableSprite.obtainFromPool(projectile.effectId, projectile.posX, projectile.posY, 0);
          projectile.headSprite.shape.setScale(projectile.scaleFactor, projectile.scaleFactor);
        }
        if (projectile.secondEffectId != -1) {
          projectile.tailSprite = PoolableSprite.obtainFromPool(projectile.secondEffectId, projectile.velX, projectile.velY, 0);
          projectile.tailSprite.shape.setScale(projectile.scaleFactor, projectile.scaleFactor);
        }
      }
    } else if (delay < 0) {
      if (projectile.speed > 0) {
        projectile.transform.advance();
        projectile.posX += projectile.velX;
        projectile.posY += projectile.velY;
        projectile.transform.setPosition(projectile.posX, projectile.posY);
      } else {
        projectile.transform.advance();
      }
      // Impact happens on the tick remainingSteps drops to 0 or below; earlier ticks return here.
      projectile.remainingSteps--;
      if (projectile.remainingSteps > 0) {
        return;
      } else if (!projectile.target.isDying()) {
        if (projectile.speedLevel < 0) {

          // A negative hit on a visible target whose faction is neither 0 nor 6 hides it, plays
          // effect 39 and a random cue, then deals the damage magnitude.
          if (!projectile.target.hidden) {
            byte faction = projectile.target.faction;
            if (faction != 0 && faction != 6) {
              projectile.target.hidden = true;
              projectile.target.startEffect(39);
              VoiceManager.playRandom(182, 2);
            }
          }
          projectile.target.takeDamage(-projectile.speedLevel);
        } else if (projectile.speedLevel > 0) {
          projectile.target.takeDamage(projectile.speedLevel);
        } else if (projectile.speed > 0) {
          if (projectile.target.faction == 2) {
            ResourceEntry entry = ResourceEntry.entries[2];
            BattleScreen.instance.spawnLabel(projectile.posX, projectile.posY, entry.path, entry.color);
          }

          if (projectile.target.faction == 6) {
            ResourceEntry entry = ResourceEntry.entries[6];
            BattleScreen.instance.spawnLabel(projectile.posX, projectile.posY, entry.path, entry.color);
          }
        }
      }
      // A non-player owner hitting the player earns speedLevel*10 plus its bonus percent:
      // speedLevel 3 with bonus 20 adds 30 + 6 = 36 to reserve. This runs even when the target is
      // dying.
      if (projectile.target.isPlayer() && projectile.speedLevel > 0) {
        BattleUnit src = projectile.owner;
        int base = projectile.speedLevel * 10;
        if (!src.isPlayer()) {
          src.reserve += base + (base * src.stats.bonus / 100);
        }
      }

      // A non-player owner also earns the target tier's timeLimits entry plus bonus when the
      // target is flagged, is not the player and hitCount is 0.
      if (projectile.hitCount == 0 && projectile.target.flagged && !projectile.target.isPlayer()) {
        int base = GameTables.timeLimits[projectile.target.tier];
        BattleUnit src = projectile.owner;
        if (!src.isPlayer()) {
          src.reserve += base + (base * src.stats.bonus / 100);
        }
      }

      // Moving shots leave an impact effect: secondEffectId, or endEffectId when speedLevel is 0;
      // -1 means none.
      if (projectile.speed > 0) {
        int effect = projectile.secondEffectId;
        if (projectile.speedLevel == 0) {
          effect = projectile.endEffectId;
        }
        if (effect != -1) {
          PoolableSprite.obtainFromPool(effect, projectile.posX, projectile.posY, ByteArrayUtil.nextInt(205888));
        }
      } else {
        // A beam stops its trail sound, clears the target's effect and refreshes its animation,
        // then drops its head and tail sprites.
        projectile.trail.lastPosition = 0;
        projectile.trail.music.stop();
        if (!projectile.target.isDying() && projectile.target.effectId != -1) {
          projectile.target.effectId = -1;
          projectile.target.refreshAnim();
        }
        if (projectile.headSprite != null) {
          BattleScreen.instance.removeCollider(projectile.headSprite);
        }
        if (projectile.tailSprite != null) {
          BattleScreen.instance.removeCollider(projectile.tailSprite);
        }
        projectile.tailSprite = null;
        projectile.headSprite = null;
      }
      // Runs for every finished shot, whether or not the target is dying.
      BattleScreen.instance.removeCollider(projectile);
    }
  }

  @Override
  public final void render(DataReader reader) {
    this.colorIndex = reader.readIndex();
    this.effectId = reader.readIndex();
    // secondEffectId doubles as the end effect unless a set bit says an explicit endEffectId
    // follows.
    this.endEffectId = this.secondEffectId = reader.readIndex();
    if (reader.readBit()) {
      this.endEffectId = reader.readIndex();
    }
    this.speed = reader.readInt();
    this.scaleFactor = reader.readInt();
    if (this.speed > 0) {
      // Scales positive speeds from a 1024-wide reference to Game.width through long math to avoid
      // overflow; speed 2048 at width 512 becomes 1024.
      this.speed = (int) ((long) this.speed * (long) Game.width / 1024);
    }
  }

  @Override
  public final void onBounds(int oldWidth, int oldHeight, int newWidth, int newHeight) {
    Projectile _this = this;
    // Each coordinate and offset is scaled by newSize/oldSize in long math before being narrowed
    // back to int.
    _this.posX = (int) ((long) _this.posX * (long) newWidth / (long) oldWidth);
    _this.posY = (int) ((long) _this.posY * (long) newHeight / (long) oldHeight);
    _this.velX = (int) ((long) _this.velX * (long) newWidth / (long) oldWidth);
    _this.velY = (int) ((long) _this.velY * (long) newHeight / (long) oldHeight);
    _this.transform.setPosition(_this.posX, _this.posY);
    // For beams the stored end point in velX and velY has moved too, so length and angle are
    // rebuilt the same way onResume builds them.
    if (_this.speed <= 0) {
      int dx = _this.velX - _this.posX;
      int dy = _this.velY - _this.posY;
      int fixedDistance = ParcelCodec.hypotFixed(dx, dy);
      int scaleFactor = fixedDistance / 256;
      int angle = ParcelCodec.atan2Fixed(dy, dx);
      _this.transform.setScale(scaleFactor, _this.scaleFactor);
      _this.transform.setRotation(angle);
    }
  }

  @Override
  public final void onStart() {
    // Only shots already past their delay get their transform added to layer 7 of BattleScreen.
    if (this.delay >= 0) {
      return;
    } else {
      BattleScreen.addSprite(this.transform, 7);
    }
  }

  @Override
  public final void onStop() {
    this.transform.restart(false);
  }

  public final int launch(int type, int typeLevel, BattleUnit owner, BattleUnit target, int speedLevel,
                          int delay) {
    this.type = type;
    this.typeLevel = typeLevel;
    this.owner = owner;
    this.target = target;
    this.hitCount = 0;
    this.delay = delay;
    this.speedLevel = speedLevel;
    IntPair pos = owner.getSpriteCoords();
    int fromX = pos.x;
    int fromY = pos.y;
    target.syncPosition();
    FixedBox bounds = DisplayItem.tmpBounds;
    int targetX = bounds.centerX();
    int targetY = bounds.centerY();
    // Frames are taken from displayPool by colorIndex and drawn with blendMode 1.
    this.transform.frames = DisplayItem.displayPool[this.colorIndex];
    this.transform.blendMode = 1;
    int steps;
    if (this.speed < 0) {
      // a negative speed holds a fixed step count in its upper 16 bits
      steps = -this.speed >> 16;
      this.remainingSteps = steps;
    } else {
      int dx = targetX - fromX;
      int dy = targetY - fromY;
      int dist = ParcelCodec.hypotFixed(dx, dy);
      int normX = ParcelCodec.divFixed(dx, dist);
      int normY = ParcelCodec.divFixed(dy, dist);
      this.velX = ParcelCodec.mulFixed(this.speed, normX);
      this.velY = ParcelCodec.mulFixed(this.speed, normY);
      // steps is the integer part (>>16) of the fixed-point quotient dist / speed.
      steps = ParcelCodec.divFixed(dist, this.speed) >> 16;
      this.remainingSteps = steps;
    }
    // The sum counts delay ticks plus flight steps, and the setup tick at delay 0 comes on top.
    // With delay 2 and 5 steps, 7 is returned but impact lands on the 8th onResume call.
    return this.delay + steps;
  }

  public final MusicPlayer playSound() {
    // Chooses the cue by type; type 8 switches to one fixed cue at typeLevel 2 or more, and
    // unknown types return null.
    switch (this.type) {
      case 1:
        return VoiceManager.playRandom(148, 3);
      case 2:
        return VoiceManager.playRandom(157, 3);
      case 3:
        return VoiceManager.playRandom(151, 2);
      case 7:
        return VoiceManager.playRandom(155, 2);
      case 8:
        if (this.typeLevel >= 2) {
          return VoiceManager.play(153);
        } else {
          return VoiceManager.playRandom(151, 2);
        }
      case 9:
        return VoiceManager.playRandom(154, 1);
      default:
        return null;
    }
  }
}
