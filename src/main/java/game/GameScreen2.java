/*
 * Runs the map screen where the player picks a node to fight, keeping all map positions and the
 * camera in 16.16 fixed point and turning them into screen pixels as (world - camera) * zoom.
 * Touch and key input flow through the pointer and input handlers into pan, pinch and animated
 * zoom, node selection, or handleAction, which is keyed by the hit-region ids stored in uiGroup. A
 * fight hands both TimedCounter states to BattleScreen, and onBattleResult then scores the node,
 * moves its sprite to the visited batch and queues XP that onUpdate pays out frame by frame once
 * the result pages close. loadState must run before anything else, because it builds the cells,
 * batches, panels and player state from levelData, which render read in; after that, restart
 * resets progress in place. Purchase events and game-service achievements also change the shared
 * coin balance, unlock flags and pending-reward count, and save through GameLoader.
 */
package game;

import app.codec.CodecUtil;
import app.iap.PurchaseRecord;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.internal.GamesCalls;
import app.core.DataBuffer;
import app.core.IntBuffer;
import app.logging.ParcelCodec;
import app.geometry.FixedBox;
import app.geometry.CurveSampler;
import app.geometry.FixedAffine2;
import graphics.DisplayItem;
import app.cloud.CloudClient;
import mojo.Activity;
import mojo.Base;
import mojo.DataReader;
import mojo.Drawable;
import mojo.Game;
import mojo.GlPrimitives;
import mojo.Platform;
import mojo.PooledObject;
import mojo.SpriteItem;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import app.signin.AchievementEntry;
import app.signin.GamesConfig;
import app.signin.SignInManager;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import app.games.service.ShortRecordTable;
import util.ByteArrayUtil;

/**
 * Map screen on which the player picks the next node to battle.
 * <p>
 * Nodes become available as the player levels up; visited nodes are remembered in the save state.
 */
public final class GameScreen2 extends Activity {
    /**
     * This is set in render.
     */
    public static GameScreen2 instance;
    /**
     * Visible screen width in map units (fixed point), recomputed by updateScale whenever the zoom
     * or the screen size changes.
     */
    public int cameraOffsetX;
    /**
     * Running total of node heights (levels) over all won nodes; the matching counters below do
     * the same for defeats and surrenders.
     */
    public int victoryLevels;
    public int cameraOffsetY;
    public int surrenders;
    /**
     * Camera clamp bounds in fixed point, set by updateScale; every camera write is clamped to
     * these.
     */
    public int minCameraX;
    public int surrenderLevels;
    public int maxCameraX;
    public int defeats;
    public int minCameraY;
    public int defeatLevels;
    public int maxCameraY;
    /**
     * Purchase bitmask: bit 0x100 lets the free node be fought (canSelectCell), bit 0x80 keeps the
     * full winning XP (onBattleResult), and the same mask is copied to playerState.enabledMask.
     */
    public int unlockedFlags;
    /** zoom factor, in fixed point */
    public int zoom;
    /**
     * Created fresh by loadState; a null value is how restart knows nothing has been loaded yet.
     */
    public TimedCounter playerState;
    public TimedCounter opponentState;
    /**
     * Value of frame at the last pointer move; a release within 2 frames of it turns the drag into
     * a fling.
     */
    public int touchedFrame;
    /**
     * Highest node height the player may fight at the current level; Integer.MAX_VALUE from level
     * 4 up.
     */
    public int levelCap;
    /** camera inertia */
    public int velocityX;
    public int xpBarWidth;
    public int velocityY;
    public TextBuilder levelLabel;
    /** position of touch */
    public int touchX;
    public TextBuilder xpLabel;
    public int touchY;
    /**
     * Clamped XP last shown by updateLevelText, so the labels are rebuilt only on change; -1
     * forces the first rebuild.
     */
    public int shownXp;
    /**
     * Last pointer offset times 21845, which is one third in 16.16, so a fling starts at a third
     * of the final move.
     */
    public int deltaX;
    /**
     * Page counter for the mode 5 result sequence: 1 is the result panel, 2 to 4 are level-up
     * pages, and 5 closes it.
     */
    public int actionStep;
    public int deltaY;
    /**
     * XP won but not yet added to playerState; onUpdate drains it in steps while mode is not 5.
     */
    public int pendingXp;
    /**
     * Pixel distance a press must move before it becomes a drag; layoutUi sets it to 4 to 8 by
     * screen density.
     */
    public int dragThreshold;
    /**
     * Count of defeat hints shown, capped at 3 in onBattleResult.
     */
    public int hintCount;
    /** animating zoom */
    public int zoomAnchorX;
    public Message pendingMessage;
    public int zoomAnchorY;
    public ResultPanel resultPanel;
    public int zoomStart;
    public LevelUpPanel levelUpPanel;
    public int zoomTargetX;
    public MessagePopup rewardPopup;
    public int zoomTargetY;
    public UpgradeScreen playerAction;
    public int zoomEnd;
    public ShopScreen shopAction;
    public int zoomStartFrame;
    public PurchaseScreen buyAction;
    public PurchaseScreen upgradeAction;
    public CurveSampler selectionCurve;
    /**
     * Set when only the first node is visited; onShow shows the intro message once and clears it.
     */
    public boolean firstRun;
    public int coinsLabelX;
    public boolean finalReached;
    public int coinsLabelY;
    /**
     * One bit per reward group still to be reported to the game service; onEnter clears it once
     * reporting runs.
     */
    public int pendingAchievements;
    public TextBuilder balanceLabel;
    public boolean pinching;
    /** images */
    public SpriteItem zoomInIcon;
    public int pinchCenterX;
    public SpriteItem zoomOutIcon;
    public int pinchCenterY;
    public SpriteItem exitIcon;
    /**
     * Zoom at the start of a pinch; the pinch scales from this value rather than from the live
     * zoom.
     */
    public int initZoomLevel;
    public SpriteItem rewardIcon;
    /**
     * Finger distance at the start of a pinch, at least 1 so it can be divided by.
     */
    public int touchDistance;
    public GroupData levelData;
    public DisplayItem cursorItem;
    /**
     * Region id under the last press, or 0; a non-zero value blocks panning until release.
     */
    public int touchedButton;
    /**
     * Map nodes in level data order; cellX, cellY, cellLabels and visited share the same index.
     */
    public Button[] cells;
    /**
     * Node world positions in 16.16 fixed point; shifting right by 16 gives map pixels for the
     * sprite batches.
     */
    public int[] cellX;
    public DisplayItem hud;
    public int[] cellY;
    public TextBuilder[] cellLabels;
    public int coinIconX;
    /**
     * Sprites of nodes that are still unvisited and shown; visitedBatch holds the visited ones,
     * and Button.selected stores each node's handle in its batch.
     */
    public SpriteBatch openBatch;
    public int coinIconY;
    public SpriteBatch visitedBatch;
    public DisplayItem actionButton;
    public PlainElement[] labels;
    public int shopIconX;
    public TextBuilder[] labelTexts;
    public ColorSet infoPanel;
    public SpriteItem mapImage;
    public boolean infoShown;
    public FixedAffine2 mapTransform;
    public boolean canAct;
    public int mapWidth;
    /**
     * Game.frameCount of the last tap release, used to tell a single tap (select) from a quick
     * second tap (zoom).
     */
    public int lastTapFrame;
    public int mapHeight;
    public int totalPoints;
    /**
     * Per-screen frame counter from onUpdate, used for the cursor pulse and fling timing.
     */
    public int frame;
    /**
     * Win streak, raised by 1 per win up to 10 and lowered by 2 per loss down to 0; it multiplies
     * score points.
     */
    public int streak;
    public int screenWidth;
    /**
     * Coin balance: it pays for fights, purchases add to it, and a new game starts it at 50.
     */
    public int scoreValue;
    public int screenHeight;
    /**
     * Time of the last coin-pack purchase from System.currentTimeMillis; values above 1 count
     * towards isPremium and hasProgress.
     */
    public long purchaseTime;
    /** action mode */
    public int mode;
    /** order in which each node was visited, 0 if not visited */
    public byte[] visited;
    /** the camera coordinates, in fixed point */
    public int cameraX;
    /**
     * Number of non-zero entries in visited; each new visit's order byte is this count after it is
     * incremented.
     */
    public int visitedCount;
    public int cameraY;
    public int victories;
    public FixedAffine2 viewport = new FixedAffine2();
    /**
     * Index into cells of the chosen node, or -1 when none is selected.
     */
    public int selectedCell = -1;
    /**
     * Hit regions keyed by action id; getValueAt maps a touch to the id that handleAction
     * receives.
     */
    public final ShortRecordTable uiGroup = new ShortRecordTable(16);
    public TiledBackground background = new TiledBackground();
    public FixedAffine2 hudTransform = new FixedAffine2();
    public FixedAffine2 markerTransform = new FixedAffine2();

    @Override
    public final boolean onInput(int keysPressed, int keysDown, int[] xTouch, int[] yTouch) {
        // Touches are counted as the set bits in the union of both masks, so two fingers give 2
        // whether they are new or held.
        int touchCount = Integer.bitCount(keysPressed | keysDown);
        // While a pinch is active every event is consumed, so no pan or tap is seen until all
        // fingers lift.
        if (this.pinching) {
            // Lifting the last finger ends the pinch and returns to idle mode.
            if (keysDown == 0) {
                this.pinching = false;
                mode = 0;
                return true;
            }
            // The zoom changes only while exactly the first two pointers are down; any other state
            // leaves it unchanged.
            if (touchCount == 2 && keysDown == 3) {
                // The zoom moves half as fast as the finger spread and is clamped to
                // 45875..163840: doubling the distance gives a ratio of 131072, so (131072 -
                // 65536) / 2 + 65536 = 98304, which is 1.5 times initialZoomLevel.
                int distance = ByteArrayUtil.clamp(ParcelCodec.mulFixed(((computeDistance(xTouch, yTouch) << 16) / touchDistance - 65536) / 2 + 65536, initZoomLevel), 45875, 163840);
                int anchorX = pinchCenterX << 16;
                int anchorY = pinchCenterY << 16;
                // The world point under the pinch centre is taken at the old zoom, so setZoom can
                // keep that point under the fingers.
                int worldX = ParcelCodec.divFixed(anchorX, zoom) + cameraX;
                int centerY = pinchCenterY << 16;
                setZoom(distance, anchorX, anchorY, worldX, ParcelCodec.divFixed(centerY, zoom) + cameraY);
            }
            return true;
        }
        // Single touches return false and are left to the pointer press, move and release
        // handlers.
        if (touchCount <= 1) {
            return false;
        }
        int currentMode = mode;
        // A pinch may start only from idle (0), pressed (3) or dragging (2), not during animated
        // zoom (4) or the result pages (5).
        if (currentMode != 0 && currentMode != 3 && currentMode != 2) {
            return false;
        }
        // keysDown == 3 means pointers 0 and 1 are both down.
        if (keysDown == 3) {
            // The distance is floored at 1 because the pinch ratio divides by it.
            int touchDistance = Math.max(1, computeDistance(xTouch, yTouch));
            this.pinching = true;
            int touchX = (xTouch[0] + xTouch[1]) / 2;
            // The midpoint of the two fingers is scaled from raw touch units into screen pixels.
            pinchCenterX = Game.touchScaleX * touchX >> 16;
            int touchY = (yTouch[0] + yTouch[1]) / 2;
            pinchCenterY = Game.touchScaleY * touchY >> 16;
            initZoomLevel = zoom;
            this.touchDistance = touchDistance;
        }
        return false;
    }

    @Override
    public final void onUpdate() {
        // increase our frame counter
        frame++;
        if (mode == 4) {
            // transition in 10 ticks
            int delta = Game.frameCount - zoomStartFrame;
            int x = zoomTargetX;
            int originX = (x + 0) * delta / 10;
            int y = zoomTargetY;
            int originY = (y + 0) * delta / 10;
            int zoomStartValue = zoomStart;
            // Each step keeps the recorded world point under the same screen anchor, so the zoom
            // stays centred where it was started.
            setZoom((zoomEnd - zoomStartValue) * delta / 10 + zoomStartValue, zoomAnchorX, zoomAnchorY, x, y);
            // At frame 10 the zoom equals zoomEnd and the mode goes back to idle.
            if (delta == 10) {
                mode = 0;
            }
        }
        // Inertia: the camera moves against the fling velocity and stays inside the bounds set by
        // updateScale.
        this.cameraX = ByteArrayUtil.clamp(this.cameraX - velocityX, minCameraX, maxCameraX);
        this.cameraY = ByteArrayUtil.clamp(this.cameraY - velocityY, minCameraY, maxCameraY);
        this.updateCamera();
        // slow the camera down
        int speedX = velocityX;
        // Friction takes at most 32768 (half a unit) off the velocity each frame: 100000 becomes
        // 67232, and any speed of 32768 or less drops straight to 0.
        velocityX = ByteArrayUtil.clamp(-speedX, -32768, 32768) + speedX;
        int speedY = velocityY;
        velocityY = ByteArrayUtil.clamp(-speedY, -32768, 32768) + speedY;
        // XP is held back while the result pages are on screen and paid out once handleAction(7)
        // leaves mode 5.
        if (mode != 5) {
            int remaining = pendingXp;
            if (remaining > 0) {
                TimedCounter player = playerState;
                // XP is paid out at most 1/64 of the current level's span per frame, so a full
                // level takes at least 64 frames. With lower 1000 and upper 1640, a
                // step is 10.
                int step = Math.min(remaining, (player.upper - player.lower) / 64);
                pendingXp -= step;
                // When advance returns true, the level cap and the node colours are recomputed for
                // the new level.
                if (playerState.advance(step)) {
                    int level = playerState.level;
                    int milestone;
                    // levelStarts is read only for levels 0 to 3; higher levels have no cap.
                    if (level < 4) {
                        milestone = GameTables.levelStarts[level];
                    } else {
                        milestone = Integer.MAX_VALUE;
                    }
                    // A level-up message is shown only when the cap actually changes, and only if
                    // the soundIds entry for that level is not -1.
                    if (levelCap != milestone) {
                        levelCap = milestone;
                        short[] messages = GameTables.soundIds;
                        if (level < 5) {
                            short id = messages[level];
                            if (id != -1) {
                                showMessage((Message) PooledObject.freePool[id]);
                            }
                        }
                    }
                    int cap = levelCap;
                    SpriteBatch batch = openBatch;
                    int count = cells.length;
                    // All shown, unvisited nodes are recoloured, since their fade colour depends
                    // on how far they are above the player's level.
                    for (int index = 0; index < count; index++) {
                        Button button = cells[index];
                        // only visible, unvisited cells
                        if (button.selected != -1 && visited[index] == 0) {
                            // The colour comes from fadeColors by levels above the player;
                            // lookupValue clamps the index, so far-away nodes share the last
                            // entry.
                            int colour = lookupValue(Math.max(0, button.height - playerState.level), GameTables.fadeColors);
                            // locked until a higher player level
                            if (button.height >= cap) {
                                colour = -16777120;
                            }
                            // The free starting node (index 1) always stays plain white.
                            if (button.index == 1) {
                                colour = -1;
                            }
                            int premultiplied = Drawable.premultiplyColor(colour, 1);
                            // indexLookup turns the node's sprite handle into its current slot;
                            // the slot is rewritten and marked dirty only when the colour differs.
                            short slot = batch.indexLookup[button.selected];
                            int[] colors = batch.colors;
                            if (colors[slot] != premultiplied) {
                                colors[slot] = premultiplied;
                                batch.markDirty(slot);
                            }
                        }
                    }
                }
                // The labels are refreshed on every payout step; updateLevelText returns early
                // when the shown XP has not changed.
                updateLevelText();
                // Marks the payout for saving, since XP moved from pendingXp into the player
                // state.
                GameLoader.instance2.unsavedChanges = true;
            }
        }
    }

    /**
     * Decides whether the fight button is live, taking the cases in order.
     */
    public final boolean canSelectCell() {
        int cellIndex = selectedCell;
        if (cellIndex == -1) {
            return false;
        }
        // Visited nodes cannot be fought again.
        if (visited[cellIndex] != 0) {
            return false;
        }
        Button cell = cells[cellIndex];
        // The free node ignores level and cost and needs only the 0x100 unlock bit.
        if (cell.index == 1) {
            return (unlockedFlags & 0x100) != 0;
        }
        // Nodes at or above the level cap are locked.
        if (cell.height >= levelCap) {
            return false;
        }
        // width holds the node's coin cost, so the balance must cover it.
        return scoreValue >= cell.width;
    }

    /**
     * Rebuilds both sprite batches from cells and visited; loadState and restart call it after
     * they change visits or level.
     */
    public final void setupBoard() {
        int count = cells.length;
        int level = playerState.level;
        int cap;
        if (level < 4) {
            cap = GameTables.levelStarts[level];
        } else {
            cap = Integer.MAX_VALUE;
        }
        // The cap is worked out the same way as in onUpdate so canSelectCell and the colours
        // agree.
        levelCap = cap;
        if (openBatch == null) {
            openBatch = new SpriteBatch();
        }
        SpriteBatch open = openBatch;
        // Unvisited nodes use sprite 37 and visited ones sprite 25, each drawn at half the texture
        // size.
        SpriteItem openImage = SpriteItem.obtain(37);
        open.reserve(count);
        int openHalfWidth = openImage.width / 2;
        int openHalfHeight = openImage.height / 2;
        open.texture = openImage;
        open.spriteWidth = openHalfWidth;
        open.spriteHeight = openHalfHeight;
        // An offset of half the half-size centres each sprite on its node position.
        open.offsetX = openHalfWidth / 2;
        open.offsetY = openHalfHeight / 2;
        if (visitedBatch == null) {
            visitedBatch = new SpriteBatch();
        }
        SpriteBatch done = visitedBatch;
        SpriteItem doneImage = SpriteItem.obtain(25);
        done.reserve(count);
        int doneHalfWidth = doneImage.width / 2;
        int doneHalfHeight = doneImage.height / 2;
        done.texture = doneImage;
        done.spriteWidth = doneHalfWidth;
        done.spriteHeight = doneHalfHeight;
        done.offsetX = doneHalfWidth / 2;
        done.offsetY = doneHalfHeight / 2;
        // Final nodes appear once all but 3 nodes are visited: with 20 cells, that means 17
        // visits.
        int finalThreshold = cells.length - 1 - 2;
        boolean finalOpen = visitedCount >= finalThreshold;
        for (int index = 0; index < count; index++) {
            Button cell = cells[index];
            int x = cellX[index] >> 16;
            int y = cellY[index] >> 16;
            // Masking with 0xff reads the order byte unsigned, so orders above 127 still count as
            // visited.
            int order = visited[index] & 0xff;
            // final nodes stay hidden until enough nodes are visited
            if (cell.index != 2 || finalOpen) {
                int sprite;
                // An order of 0 means unvisited, so the node goes into the open batch with its
                // level colour.
                if (order == 0) {
                    int colour = -1;
                    int levelColour = lookupValue(Math.max(0, cell.height - playerState.level), GameTables.fadeColors);
                    if (cell.height >= cap) {
                        levelColour = -16777120;
                    }
                    // The free node keeps white; other nodes take the fade or locked colour.
                    if (cell.index != 1) {
                        colour = levelColour;
                    }
                    sprite = open.addSprite(x, y, Drawable.premultiplyColor(colour, 1));
                } else {
                    sprite = done.addSprite(x, y, -1);
                }
                // selected stores the batch handle; -1 marks a hidden node, which taps and
                // recolouring skip.
                cell.selected = sprite;
            } else {
                cell.selected = -1;
            }
        }
        // Batch changes are flushed only after all nodes have been added.
        open.flush();
        done.flush();
    }

    public final void handleAction(int buttonType) {
        switch (buttonType) {
            case 1:
                dispatchBack();
                return;
            case 2:
                // A fight starts only when the node is selectable and no earlier XP is still being
                // paid out.
                if (canAct && pendingXp == 0) {
                    VoiceManager.playNext();
                    Button button = cells[selectedCell];
                    // The coin cost is checked again here, since the balance may have changed
                    // after canAct was set.
                    if (scoreValue < button.width) {
                        return;
                    }
                    // The free node scales to one level above the player and gets a new iconIndex,
                    // which is later passed to startBattle as its seed.
                    if (button.index == 1) {
                        button.height = playerState.level + 1;
                        button.iconIndex = ByteArrayUtil.nextInt(2);
                    }
                    if (button.index == 2) {
                        button.iconIndex = ByteArrayUtil.nextInt(2);
                    }
                    // The stakes are handed to the battle: the player carries the whole balance,
                    // the opponent the node's cost.
                    playerState.channelMode = scoreValue;
                    TimedCounter opponent = opponentState;
                    opponent.title = button.label;
                    opponent.channelMode = button.width;
                    int opponentLevel = opponent.level = button.height;
                    opponent.subtitle = button.label2;
                    opponent.stepIndex = button.kind2;
                    ((Ticker) PooledObject.freePool[98]).advance(opponentLevel * 1, opponent.channelLevels);
                    // The shared BattleScreen is set up as an offline match against the node's
                    // opponent, and its parent is set to this screen.
                    BattleScreen battle = BattleScreen.instance;
                    battle.parent = this;
                    int seed = button.iconIndex;
                    TimedCounter player = playerState;
                    TimedCounter enemy = opponentState;
                    battle.liveConnection = null;
                    battle.online = false;
                    BattleScreen.copyUnitState(player.level, battle.playerOne, player);
                    BattleScreen.copyUnitState(enemy.level, battle.playerTwo, enemy);
                    battle.playerTwo.muted = true;
                    // The battle starts with type 2 and the node's iconIndex as the seed, and the
                    // state is saved after the screen switches.
                    battle.startBattle(2, seed);
                    // switch to battle screen
                    GameLoader.instance2.switchScreen(BattleScreen.instance);
                    mode = 0;
                    GameLoader.instance2.saveState();
                }
                return;
            case 3: {
                // zoom in or out around the selected node, or the middle of the screen
                int xx = screenWidth / 2;
                int yy = screenHeight / 2;
                // With no node selected the zoom centres on the middle of the screen; otherwise on
                // the node's screen position.
                int cellIndex = selectedCell;
                if (cellIndex != -1) {
                    // Screen pixel position = (world - camera) * zoom, shifted right by 16 to get
                    // whole pixels.
                    xx = ParcelCodec.mulFixed(cellX[cellIndex] - cameraX, zoom) >> 16;
                    yy = ParcelCodec.mulFixed(cellY[selectedCell] - cameraY, zoom) >> 16;
                }
                VoiceManager.playNext();
                startScroll(xx, yy);
                return;
            }
            case 4:
                // Shows the reward message tied to the selected node.
                showMessage(cells[selectedCell].icon);
                return;
            case 5:
                VoiceManager.playNext();
                // Opens one of the attached sub-screens; cases 6, 8, 9 and 10 do the same with the
                // shop and purchase screens.
                GameLoader.instance2.attachScreen(playerAction);
                return;
            case 6:
                VoiceManager.playNext();
                GameLoader.instance2.attachScreen(shopAction);
                return;
            case 7: {
                // Each tap or key press during mode 5 moves one page through the result sequence.
                VoiceManager.playNext();
                TimedCounter player = playerState;
                int remaining = pendingXp;
                int level = player.level;
                // skip the level up pages when no level is gained
                if (level == 30 || player.elapsed + remaining < player.upper) {
                    // With no level to gain, at level 30 or with too little XP, the step jumps to
                    // 4 so the increment below closes the pages at once.
                    actionStep = 4;
                }
                // From step 1 the pages run 2 (level-up sound and page), 3 (page from the tileSets
                // entry for the level), 4 (grants a pendingDrain reward) and 5 (close).
                int step = ++actionStep;
                ModifierSet model;
                // The level used here is still the level before the payout, since onUpdate does
                // not pay XP in mode 5.
                if (step == 2) {
                    VoiceManager.play(179);
                    model = (ModifierSet) PooledObject.freePool[102];
                } else if (step == 3) {
                    model = BattleScreen.tileSets[level];
                } else if (step == 4) {
                    // One reward is queued and region 6 is turned on so the badge beside the XP
                    // bar can be tapped.
                    player.pendingDrain++;
                    uiGroup.setFlag(6, true);
                    GameLoader.instance2.unsavedChanges = true;
                    model = (ModifierSet) PooledObject.freePool[101];
                } else {
                    // Only step 5 closes the sequence; any other value returns without change.
                    if (step != 5) {
                        return;
                    }
                    // Leaving mode 5 lets onUpdate start the XP payout, and removing region 7
                    // stops the full-screen capture of taps.
                    mode = 0;
                    actionStep = 0;
                    // A message saved by onBattleResult, such as a completed reward set, is shown
                    // after the pages close.
                    uiGroup.remove(7);
                    Message message = pendingMessage;
                    if (message != null) {
                        showMessage(message);
                    }
                    return;
                }
                // The level-up panel shows the chosen entry's category, title and description.
                levelUpPanel.showLevel(model.category, model.title, model.description);
                return;
            }
            case 8:
                VoiceManager.playNext();
                GameLoader.instance2.attachScreen(upgradeAction);
                return;
            case 9:
            case 10:
                VoiceManager.playNext();
                GameLoader.instance2.attachScreen(buyAction);
                return;
            case 11:
                VoiceManager.playNext();
                // The popup moves to its next step, and its full-screen region is removed once
                // advance returns false.
                if (!rewardPopup.advance()) {
                    uiGroup.remove(11);
                }
                return;
            default:
                return;
        }
    }

    public final void startScroll(int x, int y) {
        int currentZoom = zoom;
        // Toggles between two zoom levels: 163840 (2.5x) and above zooms out to 65536 (1x),
        // anything lower zooms in to 163840.
        int targetZoom = currentZoom >= 163840 ? 65536 : 163840;
        int anchorX = x << 16;
        int anchorY = y << 16;
        // The world point under (x, y) is taken at the current zoom so onUpdate can keep it under
        // the same pixel while animating.
        int worldX = ParcelCodec.divFixed(anchorX, currentZoom) + cameraX;
        int worldY = ParcelCodec.divFixed(anchorY, zoom) + cameraY;
        // The stored anchor, target, start and end values drive the 10-frame zoom animation in
        // onUpdate.
        zoomAnchorX = anchorX;
        zoomAnchorY = anchorY;
        zoomTargetX = worldX;
        zoomTargetY = worldY;
        zoomStart = zoom;
        zoomEnd = targetZoom;
        // Mode 4 blocks taps and pinches until the animation ends.
        mode = 4;
        zoomStartFrame = Game.frameCount;
    }

    public final void onBattleResult(int winner, int skin, boolean surrendered) {
        // Cleared first so only messages set in this result are shown once the pages close.
        pendingMessage = null;
        TimedCounter player = playerState;
        player.stepIndex = skin;
        // A surrender in matchType 0 counts as cancelled: no coins, XP or pages.
        boolean cancelled = surrendered && BattleScreen.instance.matchType == 0;
        // The player wins when the winner index matches playerState.index, which loadState sets to
        // 0.
        boolean won = winner == player.index;
        Button cell = cells[selectedCell];
        int coinsGained;
        int points;
        int xp;
        // The free node pays ammoCounts coins by level on a win, never costs anything on a loss,
        // and gives no points or XP.
        if (cell.index == 1) {
            if (won) {
                coinsGained = lookupValue(cell.height, GameTables.ammoCounts);
                scoreValue += coinsGained;
            } else {
                // A free-node loss is treated as cancelled, so no result pages appear.
                cancelled = true;
                coinsGained = 0;
            }
            points = 0;
            xp = 0;
        } else if (won) {
            // A win on a normal or final node updates the win counters and clears the info panel.
            victories++;
            victoryLevels += cell.height;
            VoiceManager.play(176);
            boolean normal = cell.index == 0;
            infoShown = false;
            if (normal) {
                // Normal nodes pay coins by level from one of two tables chosen by isPremium;
                // final nodes pay none.
                int[] rewards = isPremium() ? GameTables.requiredScores : GameTables.experienceTable;
                coinsGained = lookupValue(cell.height, rewards);
            } else {
                coinsGained = 0;
            }
            // The level bonus is 100 per level the node is above the player, clamped to 1..10
            // levels.
            int levelBonus = ByteArrayUtil.clamp(cell.height - playerState.level, 1, 10) * 100;
            // Points are (streak + 1) * bonus: a node 3 levels up (bonus 300) won with streak 2
            // gives 900.
            points = streak * levelBonus + levelBonus;
            if (cell.index == 2) {
                // Final nodes replace this with 1000 per level above 30, clamped to 2..30: a
                // height of 35 gives 5000.
                points = ByteArrayUtil.clamp(cell.height - 30, 2, 30) * 1000;
            }
            // Winning XP = 700 + 100 * node level + 10 * player level: node 8 at player level 5
            // gives 1550.
            int baseXp = cell.height * 100 + 700;
            int playerLevel = playerState.level;
            xp = playerLevel * 10 + baseXp;
            // At level 30 no XP is given.
            if (playerLevel == 30) {
                xp = 0;
            }
            if (normal) {
                int index = selectedCell;
                int order = ++visitedCount;
                visited[index] = (byte) order;
                // move the node's sprite from the open batch to the visited batch
                SpriteBatch batch = openBatch;
                // The node's sprite is removed from the open batch with a swap-remove: the last
                // slot's data moves into the freed slot.
                int sprite = cell.selected;
                // The batch shrinks by one first, so last is the index of the slot being moved.
                int last = batch.count - 1;
                batch.count = last;
                short[] slots = batch.indexLookup;
                short slot = slots[sprite];
                // If the removed sprite was already in the last slot, nothing needs to move.
                if (slot != last) {
                    short[] owners = batch.freeSlots;
                    short owner = owners[last];
                    short[] xs = batch.srcX;
                    xs[slot] = xs[last];
                    short[] ys = batch.srcY;
                    ys[slot] = ys[last];
                    byte[] flags = batch.flags;
                    flags[slot] = flags[last];
                    int[] colors = batch.colors;
                    colors[slot] = colors[last];
                    owners[slot] = owner;
                    slots[owner] = slot;
                    batch.markDirty(slot);
                }
                // The old handle no longer maps to a slot and goes into the free list at the spot
                // the batch just gave up.
                batch.indexLookup[sprite] = -1;
                batch.freeSlots[last] = (short) sprite;
                // The node gets a new handle in the visited batch, drawn uncoloured.
                cell.selected = visitedBatch.addSprite(cellX[index] >> 16, cellY[index] >> 16, -1);
            }
            scoreValue += coinsGained;
            // The streak increases after the points use it, so the first win in a row pays a
            // multiplier of 1.
            streak = Math.min(streak + 1, 10);
            // The running score also raises the stored best in CloudClient.scoreSeeds, but never
            // lowers it.
            int newTotal = this.totalPoints + points;
            this.totalPoints = newTotal;
            // scoreSeeds holds each value XORed with the mask, so the stored entry is unmasked,
            // raised to newTotal and masked again.
            if (newTotal > (CloudClient.scoreSeeds[0] ^ 0x98badcfe)) {
                int[] stored = CloudClient.scoreSeeds;
                stored[0] = Math.max(stored[0] ^ 0x98badcfe, newTotal) ^ 0x98badcfe;
            }
            int total = this.totalPoints;
            SignInManager services = SignInManager.getInstance();
            // The score is sent only when the service exists, is connected and has feature 2 on.
            if (services != null && services.connected && services.isFeatureEnabled(2)) {
                services.submitScore(total);
            }
            if (normal) {
                Message reward = cell.icon;
                if (reward != null) {
                    // If this visit completes every node sharing the reward, that reward is shown
                    // after the pages close.
                    if (allCellsVisited(reward)) {
                        pendingMessage = reward;
                    }
                    // Nodes whose reward has no group (selected is -1) set no achievement bit.
                    int group = reward.selected;
                    if (group != -1) {
                        // One bit per reward group is set here, and onEnter reports it later.
                        pendingAchievements = 1 << group | pendingAchievements;
                    }
                }
                Button[] allCells = cells;
                // Reaching all but 3 visits reveals the final nodes, queues message 206 and moves
                // the selection to index visitedCount + 1.
                int finalThreshold = allCells.length - 1 - 2;
                if (visitedCount >= finalThreshold) {
                    // reveal the final nodes
                    pendingMessage = (Message) PooledObject.freePool[206];
                    SpriteBatch batch = openBatch;
                    int count = allCells.length;
                    for (int index = 0; index < count; index++) {
                        Button other = cells[index];
                        // Only final nodes still hidden are added, so a node is never added twice.
                        if (other.index == 2 && other.selected == -1) {
                            int colour = lookupValue(Math.max(0, other.height - playerState.level), GameTables.fadeColors);
                            other.selected = batch.addSprite(cellX[index] >> 16, cellY[index] >> 16, Drawable.premultiplyColor(colour, 1));
                        }
                    }
                    // The info panel and camera follow the new selection at once.
                    selectedCell = visitedCount + 1;
                    updateInfoPanel();
                    centerOnSelected();
                }
            }
        } else if (!cancelled) {
            VoiceManager.play(174);
            infoShown = false;
            // A loss costs the node's price in coins and takes 2 off the streak.
            coinsGained = -cell.width;
            scoreValue += coinsGained;
            streak = Math.max(streak - 2, 0);
            int baseXp;
            // A surrender earns base XP 100 and a defeat 300, plus 20 per player level, and none
            // at level 30.
            if (surrendered) {
                surrenders++;
                surrenderLevels += cell.height;
                baseXp = 100;
            } else {
                defeats++;
                defeatLevels += cell.height;
                baseXp = 300;
            }
            int playerLevel = playerState.level;
            xp = playerLevel * 20 + baseXp;
            if (playerLevel == 30) {
                xp = 0;
            }
            // Below level 3, the first three losses queue a hint message.
            if (playerLevel < 3) {
                int hints = hintCount;
                if (hints < 3) {
                    hintCount = hints + 1;
                    pendingMessage = (Message) PooledObject.freePool[203];
                }
            }
            points = 0;
        } else {
            coinsGained = 0;
            points = 0;
            xp = 0;
        }
        // A cancelled result skips the pages and returns to idle, but is still saved.
        if (cancelled) {
            mode = 0;
        } else {
            if (won) {
                // Bit 0x80 keeps the scaled winning XP; without it the player gets half.
                boolean doubled = (unlockedFlags & 0x80) != 0;
                // XP is scaled by 1.7 and rounded down to even so the half is exact: 1550 gives
                // 2634 here, or 1317 without the bit.
                xp = xp * 170 / 100 & ~1;
                int half = xp / 2;
                if (!doubled) {
                    xp = half;
                }
            }
            // The result panel shows the outcome, node name, coins, XP and points computed above.
            resultPanel.setResult(won, cell.label, coinsGained, xp, points);
            // Mode 5 shows the result and level-up pages. The full-screen region 7 sends every tap
            // to handleAction(7), and pendingXp is only paid out by onUpdate once mode leaves 5.
            mode = 5;
            // Page 1 is the result panel, and pendingXp waits until handleAction(7) closes the
            // pages.
            actionStep = 1;
            pendingXp = xp;
            // Region 7 covers the whole screen and is put in front so it gets every tap.
            uiGroup.insertAtFront(7, 0, 0, screenWidth, screenHeight);
        }
        // The state is saved whether the result was cancelled or not.
        GameLoader.instance2.saveState();
    }

    public final void loadState(DataBuffer in, int numberOfLevels) {
        // The background and map image load only once; later calls reuse them.
        if (mapImage == null) {
            this.background.load();
            // The first entry of kind 67 supplies the map image, and the map size is kept in fixed
            // point for the camera bounds.
            ListItem[] entries = levelData.entries;
            for (int index = 0; index < entries.length; index++) {
                ListItem entry = entries[index];
                // type 67 holds the map image
                if (entry.kind == 67) {
                    SpriteItem image = CodecUtil.loadImage(((ImageSprite) entry.widget).imageId);
                    mapImage = image;
                    mapWidth = image.width << 16;
                    mapHeight = image.height << 16;
                    // The map shares the viewport object, so every updateCamera call also moves
                    // the map.
                    mapTransform = viewport;
                    break;
                }
            }
        }
        // Both player states are rebuilt on every load; opponent index 1 is muted and filled in
        // each fight.
        TimedCounter player = new TimedCounter();
        playerState = player;
        player.index = 0;
        player.title = Base.NLS("PLAYER");
        playerState.subtitle = "";
        TimedCounter opponent = new TimedCounter();
        opponentState = opponent;
        opponent.index = 1;
        opponent.muted = true;
        // The upgrade and shop screens share this screen's background and the new player state.
        playerAction = new UpgradeScreen(this.background, playerState);
        ShopScreen shop = new ShopScreen();
        shopAction = shop;
        TiledBackground mapBackground = this.background;
        TimedCounter state = playerState;
        shop.game = mapBackground;
        shop.state = state;
        PooledObject[] pool = PooledObject.freePool;
        (buyAction = (PurchaseScreen) pool[190]).backScreen = mapBackground;
        (upgradeAction = (PurchaseScreen) pool[192]).backScreen = mapBackground;
        infoPanel = new ColorSet();
        resultPanel = new ResultPanel(Base.NLS("SCORE POINTS"));
        levelUpPanel = new LevelUpPanel();
        rewardPopup = new MessagePopup();
        zoomInIcon = SpriteItem.obtain(72);
        zoomOutIcon = SpriteItem.obtain(73);
        exitIcon = SpriteItem.obtain(42);
        rewardIcon = SpriteItem.obtain(36);
        hud = DisplayItem.displayPool[186];
        balanceLabel = TextMetrics.registry[3].createBuilder();
        (levelLabel = TextMetrics.registry[0].createBuilder()).setColor(-13115393);
        (xpLabel = TextMetrics.registry[0].createBuilder()).setColor(-16777216);
        // -1 forces the first updateLevelText call to lay out the labels.
        shownXp = -1;
        zoom = 65536;
        // The region table is emptied and refilled; the second argument is each region's starting
        // flag, and 4 (reward) and 6 (badge) start off.
        ShortRecordTable group = this.uiGroup;
        group.size = 0;
        group.add(1, true);
        this.uiGroup.add(3, true);
        this.uiGroup.add(4, false);
        this.uiGroup.add(8, true);
        this.uiGroup.add(2, true);
        this.uiGroup.add(9, true);
        this.uiGroup.add(10, true);
        this.uiGroup.add(5, true);
        this.uiGroup.add(6, false);
        cursorItem = DisplayItem.displayPool[187];
        selectionCurve = (CurveSampler) PooledObject.freePool[53];
        // One pass counts nodes (kind 65) and labels (kind 66) to size the arrays, and a second
        // pass fills them.
        ListItem[] entries = levelData.entries;
        int cellCount = 0;
        int labelCount = 0;
        for (int index = 0; index < entries.length; index++) {
            byte type = entries[index].kind;
            // type 65 is a map node, type 66 a text label
            if (type == 65) {
                cellCount++;
            }
            if (type == 66) {
                labelCount++;
            }
        }
        cells = new Button[cellCount];
        cellX = new int[cellCount];
        cellY = new int[cellCount];
        cellLabels = new TextBuilder[cellCount];
        labels = new PlainElement[labelCount];
        labelTexts = new TextBuilder[labelCount];
        TextMetrics metrics = TextMetrics.registry[0];
        // Node entries among the last two entries of the whole list become final nodes, unless
        // they are free.
        int finalStart = entries.length - 2;
        int cellIndex = 0;
        int labelIndex = 0;
        for (int index = 0; index < entries.length; index++) {
            ListItem element = entries[index];
            byte type = element.kind;
            if (type == 65) {
                Button object = (Button) element;
                cells[cellIndex] = object;
                SceneNode position = object.widget;
                int x = position.x;
                int y = position.y;
                cellX[cellIndex] = x;
                cellY[cellIndex] = y;
                // Each node's name is laid out once here with the base text metrics.
                cellLabels[cellIndex] = metrics.createBuilder().layoutString(0, object.label);
                // the free starting node
                if (object.width == 0) {
                    object.index = 1;
                } else if (index >= finalStart) {
                    // the last nodes end the game
                    object.index = 2;
                }
                cellIndex++;
            } else if (type == 66) {
                PlainElement object = (PlainElement) element;
                labels[labelIndex] = object;
                labelTexts[labelIndex] = metrics.createBuilder().layoutString(0, object.label);
                labelIndex++;
            }
        }
        // visited always matches the node count, whatever length the save holds.
        this.visited = new byte[cellCount];
        layoutUi();
        // Without save data the game starts with 50 coins and the other counters at their
        // defaults.
        if (in == null) {
            scoreValue = 50;
        } else {
            // Fields are read in a fixed order; stepIndex and unlockedFlags are present only when
            // numberOfLevels is 7 or more.
            totalPoints = in.readInt();
            streak = in.readByte();
            scoreValue = in.readInt();
            purchaseTime = in.readLong();
            playerState.advance(in.readInt());
            playerState.pendingDrain = in.readShort();
            playerState.channelLevels = in.readBytes();
            if (numberOfLevels >= 7) {
                playerState.stepIndex = in.readByte();
            }
            byte[] levelDataBuffer = in.readBytes();
            byte[] levelInfo = this.visited;
            // The saved visit bytes are copied up to the shorter length, so extra bytes are
            // dropped and missing ones stay 0.
            System.arraycopy(levelDataBuffer, 0, levelInfo, 0, Math.min(levelInfo.length, levelDataBuffer.length));
            victories = in.readShort();
            victoryLevels = in.readShort();
            defeats = in.readShort();
            defeatLevels = in.readShort();
            surrenders = in.readShort();
            surrenderLevels = in.readShort();
            if (numberOfLevels >= 7) {
                unlockedFlags = in.readShort();
            } else if (isPremium()) {
                unlockedFlags = 272;
            }
            // The player state keeps a copy of the flags, so purchases update both.
            playerState.enabledMask = unlockedFlags;
        }
        // When numberOfLevels is 1 and a purchase time is stored, 300 coins and 3 pending rewards
        // are added.
        if (numberOfLevels == 1 && purchaseTime > 0L) {
            scoreValue += 300;
            playerState.pendingDrain += 3;
        }
        // All bits are set so onEnter reports every reward group once.
        pendingAchievements = -1;
        int length = this.visited.length;
        int visitedTotal = 0;
        for (int index = 0; index < length; index++) {
            if (this.visited[index] != 0) {
                visitedTotal++;
            }
        }
        // With no visits at all, node 0 is marked as the first visit.
        if (visitedTotal == 0) {
            this.visited[0] = 1;
            this.visitedCount = 1;
        } else {
            // select the most recently visited node
            int latest = 0;
            // Otherwise the node with the highest order byte, read unsigned, becomes the
            // selection.
            int latestOrder = 0;
            for (int index = 0; index < length; index++) {
                int order = this.visited[index] & 0xff;
                if (order > latestOrder) {
                    latest = index;
                    latestOrder = order;
                }
            }
            selectedCell = latest;
            this.visitedCount = visitedTotal;
        }
        int count = this.visitedCount;
        // A single visit means a new game: node 1 is selected and onShow will show the intro.
        boolean start = count == 1;
        firstRun = start;
        // The same all-but-3 rule as onBattleResult decides whether the final nodes are already
        // open.
        boolean finalOpen = count >= cells.length - 1 - 2;
        finalReached = finalOpen;
        if (start) {
            selectedCell = 1;
        } else if (finalOpen) {
            // With finals open, the selection moves to index count + 1, as onBattleResult does.
            selectedCell = count + 1;
        }
        updateInfoPanel();
        // The reward button is shown only when the selected node's reward set is complete.
        Message reward = cells[selectedCell].icon;
        this.uiGroup.setFlag(4, allCellsVisited(reward));
        setupBoard();
        // The camera is first centred on the whole map, then moved to the selected node when there
        // is one.
        cameraX = (mapWidth - cameraOffsetX) / 2;
        this.cameraY = (mapHeight - cameraOffsetY) / 2;
        updateCamera();
        if (selectedCell != -1) {
            centerOnSelected();
        }
        mode = 0;
        // The action button is chosen from canAct, which onShow sets later.
        chooseBackground();
    }

    public final void updateInfoPanel() {
        Button[] allCells = cells;
        int index = selectedCell;
        Button cell = allCells[index];
        // The free node, at any index but 0, is shown as one level above the player, as in
        // handleAction.
        if (index > 0 && cell.index == 1) {
            cell.height = playerState.level + 1;
        }
        // create the information panel for this map node
        ColorSet panel = this.infoPanel;
        String nodeText = cell.label;
        String descriptionText = cell.label2;
        int levelRequired = cell.height;
        int cost = cell.width;
        // Descriptions longer than 30 characters widen the panel from 400 to 450 on large screens.
        boolean addDescriptionLine = descriptionText.length() > 30;
        panel.width = 400;
        panel.width = 400 + (GameLoader.largeScreen && addDescriptionLine ? 50 : 0);
        // The level icon is sprite 21, 22 or 23 for levels 0-9, 10-19 and 20 up: level 15 gives
        // 22.
        panel.levelIcon = SpriteItem.obtain(Math.min(2, levelRequired / 10) + 21);
        panel.title.layoutString(0, nodeText);
        int wrapWidth = panel.width - 24;
        String wrapped = panel.description.metrics.wrapText(wrapWidth, descriptionText);
        panel.description.layoutString(0, wrapped);
        panel.flags = 0;
        // Flag bit 1 shows the cost and bit 2 the level; each is laid out only when it is
        // positive.
        if (cost > 0) {
            panel.flags = 1;
            IntBuffer buffer = VoiceManager.reelCache;
            buffer.length = 0;
            buffer.appendInt(cost);
            panel.costText.layoutChars(buffer.chars, buffer.length, 0);
        }
        if (levelRequired > 0) {
            panel.flags |= 2;
            IntBuffer buffer = VoiceManager.reelCache;
            buffer.length = 0;
            buffer.appendInt(levelRequired);
            panel.levelText.layoutChars(buffer.chars, buffer.length, 0);
        }
        // Panel height is title + description + 36 pixels of padding.
        int titleHeight = panel.title.getHeight() + 12 + 12;
        panel.height = panel.description.getHeight() + titleHeight + 12;
        this.infoShown = true;
    }

    public final void showMessage(Message message) {
        // The popup restarts at step 0 with the new message, replacing any message already
        // playing.
        MessagePopup popup = rewardPopup;
        popup.steps = message;
        popup.playing = true;
        popup.stepIndex = 0;
        popup.showStep(0);
        // The full-screen region 11 routes every tap to handleAction(11) until the popup ends.
        uiGroup.insertAtFront(11, 0, 0, screenWidth, screenHeight);
    }

    public final boolean reportAchievements(int playerEnergyRemaining) {
        // The argument is a bitmask of reward groups; nothing is sent unless the service is
        // connected and feature 3 is on.
        SignInManager singleton = SignInManager.getInstance();
        if (singleton != null && singleton.connected && singleton.isFeatureEnabled(3)) {
            // The loop stops early once every requested bit has been handled.
            for (int i = 0; i < cells.length && playerEnergyRemaining != 0; i++) {
                Message unitSet = cells[i].icon;
                if (unitSet != null) {
                    // selected on the reward message is its group number, and -1 means no
                    // achievement.
                    int name = unitSet.selected;
                    if (name != -1) {
                        int bit = 1 << name;
                        if ((playerEnergyRemaining & bit) != 0) {
                            int maxPower = 0;
                            int countOwned = 0;
                            // Counts all nodes sharing this reward and how many of them are
                            // visited.
                            for (int j = 0; j < cells.length; j++) {
                                if (cells[j].icon == unitSet) {
                                    maxPower++;
                                    if (visited[j] != 0) {
                                        countOwned++;
                                    }
                                }
                            }
                            // percent of this set already visited
                            int percent = countOwned * 100 / maxPower;
                            // A set with no visits is not reported.
                            if (percent > 0) {
                                GamesConfig config = SignInManager.gamesConfig;
                                AchievementEntry achievement = null;
                                // The first config entry whose type equals the group number is
                                // used.
                                for (int entry = 0; entry < config.entries.length; entry++) {
                                    if (name == config.entries[entry].type) {
                                        achievement = config.entries[entry];
                                        break;
                                    }
                                }
                                if (achievement != null) {
                                    // never report down and never over 100%
                                    int progress = Math.min(percent * 100 / achievement.targetPercent, 100);
                                    // The stored progress only rises, so the remote calls happen
                                    // only when progress increases.
                                    if (progress > achievement.progress) {
                                        achievement.progress = progress;
                                        String achievementId = achievement.name;
                                        // Remote calls need a signed-in account and a cached
                                        // Achievement for the id.
                                        if (singleton.hasAccount()) {
                                            Achievement remote = singleton.achievementCache.get(achievementId);
                                            if (remote != null) {
                                                try {
                                                    // type 1 is an incremental achievement
                                                    if (remote.getType() == 1) {
                                                        // For an incremental achievement the raw visit
                                                        // percent is submitted, not the scaled progress.
                                                        TaskApiCall.Builder call = new TaskApiCall.Builder<>();
                                                        call.operation = new ShortRecordTable(percent, achievementId);
                                                        call.methodKey = 6609;
                                                        singleton.achievementsClient.submit(1, call.build());
                                                    } else if (progress == 100) {
                                                        // Other achievements are unlocked only when the
                                                        // scaled progress reaches 100.
                                                        TaskApiCall.Builder call = new TaskApiCall.Builder<>();
                                                        call.operation = GamesCalls.unlock(achievementId);
                                                        call.methodKey = 6605;
                                                        singleton.achievementsClient.submit(1, call.build());
                                                    }
                                                } catch (Exception e) {
                                                    // Failures are logged and the loop goes on to the
                                                    // other groups.
                                                    Platform.logError(e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // clear the event so it is not checked twice
                            playerEnergyRemaining &= ~bit;
                        }
                    }
                }
            }
            // This returns true whenever the service is available, so onEnter clears all pending
            // bits even if some were not sent.
            return true;
        }
        // With no usable service, false leaves the pending bits for a later onEnter.
        return false;
    }

    public final void layoutUi() {
        // resize ui
        screenWidth = Game.width;
        // Screen size, drag threshold and all hit regions are recomputed here; onSurfaceChanged
        // calls this after a resize.
        screenHeight = Game.height;
        // grow the drag threshold with the screen density
        dragThreshold = (ByteArrayUtil.clamp(Game.dpi, 100, 250) - 100) * 4 / 150 + 4;
        // The HUD's full bounds place it 30 pixels from the right edge with its top at the top of
        // the screen.
        hud.loadBounds();
        FixedBox bounds = DisplayItem.tmpBounds;
        int left = screenWidth - 30 - (bounds.right >> 16);
        int top = 0 - (bounds.top >> 16);
        FixedAffine2 transform = this.hudTransform;
        transform.translateX = left << 16;
        transform.translateY = top << 16;
        hud.computeBounds(0, 2);
        // computeBounds writes part bounds into the shared tmpBounds; a shift by 17 takes the
        // centre and converts fixed point to pixels in one step.
        coinsLabelX = (bounds.left + bounds.right >> 17) + left;
        coinsLabelY = (bounds.top + bounds.bottom >> 17) + top;
        hud.computeBounds(0, 3);
        coinIconX = left + (bounds.left + bounds.right >> 17);
        coinIconY = top + (bounds.top + bounds.bottom >> 17);
        background.rebuildGeometry();
        rewardPopup.layoutView();
        // The bottom buttons are the exit icon's size plus 40 pixels of padding.
        Drawable image = this.exitIcon;
        int width = image.width + 40;
        int height = image.height + 40;
        // left
        uiGroup.update(1, 0, screenHeight - height, width, height);
        // right
        uiGroup.update(3, screenWidth - width, screenHeight - height, width, height);
        // center
        uiGroup.update(4, (screenWidth - width) / 2, screenHeight - height, width, height);
        Drawable shopImage = SpriteItem.obtain(50);
        int shopWidth = shopImage.width + 40;
        int shopHeight = shopImage.height + 40;
        int fullWidth = screenWidth;
        int centerX = fullWidth / 2;
        shopIconX = centerX;
        // On screens narrower than 1100 pixels the shop icon moves 40 pixels left of centre.
        if (fullWidth < 1100) {
            centerX -= 40;
            shopIconX = centerX;
        }
        int shopLeft = shopIconX - shopWidth / 2;
        uiGroup.update(8, shopLeft, 0, shopWidth, shopHeight);
        // Each addButton call reads the tmpBounds filled by the computeBounds just before it, so
        // this order must be kept.
        FixedAffine2 hudPosition = this.hudTransform;
        int x = hudPosition.translateX;
        int y = hudPosition.translateY;
        hud.computeBounds(0, 3);
        addButton(2, x, y, 0);
        hud.computeBounds(0, 1);
        addButton(9, x, y, 20);
        hud.computeBounds(0, 2);
        addButton(10, x, y, 0);
        // Region 5 covers the XP bar with margins, and region 6 the badge to its right.
        Drawable bar = SpriteItem.obtain(70);
        int barWidth = 50 + bar.width;
        int barHeight = bar.height + 20;
        uiGroup.update(5, 0, 0, barWidth, barHeight);
        Drawable badge = SpriteItem.obtain(1);
        uiGroup.update(6, barWidth, 0, badge.width, barHeight);
        // The camera bounds depend on the screen size, so they are redone last.
        updateScale();
    }

    public final void chooseBackground() {
        // Display item 177 is used when the selected node can be fought, 176 otherwise.
        DisplayItem[] items = DisplayItem.displayPool;
        actionButton = items[176];
        if (canAct) {
            actionButton = items[177];
        }
    }

    public final void updateLevelText() {
        TimedCounter player = playerState;
        int level = player.level;
        int b = player.lower;
        int n = player.upper;
        // XP is clamped into the current level's range so the bar never overflows.
        int stepPts = ByteArrayUtil.clamp(player.elapsed, b, n);
        if (shownXp == stepPts) {
            return;
        }
        shownXp = stepPts;
        int baseWidth = SpriteItem.obtain(70).width - 24;
        int gained = stepPts - b;
        int needed = n - b;
        // The fill spans the bar minus 24 pixels, scaled by progress, plus 12: a 200-pixel span at
        // 320 of 640 gives 112.
        xpBarWidth = baseWidth * gained / needed + 12;
        IntBuffer buffer = VoiceManager.reelCache;
        buffer.length = 0;
        // The level label stays empty at level 0.
        if (player.level > 0) {
            buffer.append(Base.NLS("LEVEL"));
            buffer.appendChar(' ');
            buffer.appendInt(player.level);
        }
        levelLabel.layoutChars(buffer.chars, buffer.length, 0);
        buffer.length = 0;
        // At level 30 the XP label is left empty.
        if (level < 30) {
            buffer.appendInt(gained);
            buffer.append("/");
            buffer.appendInt(needed);
            buffer.appendChar(' ');
            buffer.append(Base.NLS("XP"));
        }
        xpLabel.layoutChars(buffer.chars, buffer.length, 0);
    }

    public final void updateCamera() {
        // The view maps world points to screen as (world - camera) * zoom, matching the per-node
        // maths in onDraw and the tap handling.
        int cameraX = ParcelCodec.mulFixed(0 - this.cameraX, zoom);
        int cameraY = ParcelCodec.mulFixed(0 - this.cameraY, zoom);
        FixedAffine2 viewTransform = this.viewport;
        int scale = viewTransform.scaleX = zoom;
        viewTransform.skewX = 0;
        viewTransform.skewY = 0;
        viewTransform.scaleY = scale;
        viewTransform.translateX = cameraX;
        viewTransform.translateY = cameraY;
    }

    @Override
    public final void render(DataReader in) {
        // render only stores this instance and reads the background texture index and level data;
        // loadState builds from them later.
        instance = this;
        int levelDataIndex = in.readIndex();
        TiledBackground config = this.background;
        config.scrollSpeed = 16384;
        config.textureIndex = levelDataIndex;
        levelData = (GroupData) in.readEntryDirect();
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        // Only purchase service events 4 and 5 are handled; data is the array of purchase records.
        if (source instanceof PurchaseService && (event == 4 || event == 5)) {
            PurchaseRecord[] results = (PurchaseRecord[]) data;
            int changed = 0;
            for (int index = 0; index < results.length; index++) {
                PurchaseRecord result = results[index];
                // handled ends up 1 only for records that changed state, and changed collects them
                // to decide whether to save.
                int handled = 1;
                // Only records with state 0 are applied.
                if (result.state == 0) {
                    Product product = Product.findByStoreId(result.productId);
                    if (product != null) {
                        // Products on the upgrade screen are one-time unlocks; anything else is
                        // tried as a coin pack.
                        int upgrade = upgradeAction.indexOfProduct(product.id);
                        int extraBit = 6;
                        if (upgrade != -1) {
                            int flags = unlockedFlags;
                            int bit = 1 << upgrade;
                            // An unlock already owned is ignored and counts as unchanged.
                            if ((bit & flags) == 0) {
                                int messageId;
                                // Upgrade 7 sets bits 7 and 6 and shows message 221; upgrade 8
                                // sets bits 8 and 4 and shows message 220; others set their bit
                                // and bit 4 with no message.
                                if (upgrade != 7) {
                                    if (upgrade != 8) {
                                        messageId = -1;
                                    } else {
                                        messageId = 220;
                                    }
                                    extraBit = 4;
                                } else {
                                    messageId = 221;
                                }
                                int newFlags = unlockedFlags = flags | bit | 1 << extraBit;
                                TimedCounter player = playerState;
                                player.enabledMask = newFlags;
                                // A player with stepIndex 0 gets 3 after upgrade 7 and 1 after any
                                // other upgrade.
                                if (player.stepIndex == 0) {
                                    extraBit -= 4;
                                    player.stepIndex = extraBit + 1;
                                }
                                if (messageId != -1) {
                                    showMessage((Message) PooledObject.freePool[messageId]);
                                }
                            } else {
                                handled = 0;
                            }
                        } else {
                            int pack = buyAction.indexOfProduct(product.id);
                            if (pack != -1) {
                                // Pack 1 gives 100 coins and 2 rewards, pack 2 300 and 5, pack 3
                                // 600 and 10; other packs give nothing but still show the message.
                                int tokens = 2;
                                if (pack != 1) {
                                    if (pack != 2) {
                                        if (pack != 3) {
                                            tokens = 0;
                                        } else {
                                            tokens = 10;
                                            scoreValue += 600;
                                        }
                                    } else {
                                        scoreValue += 300;
                                        tokens = 5;
                                    }
                                } else {
                                    scoreValue += 100;
                                }
                                showMessage((Message) PooledObject.freePool[217]);
                                playerState.pendingDrain += tokens;
                                uiGroup.setFlag(6, true);
                                // Recording the purchase time makes isPremium and hasProgress
                                // true.
                                purchaseTime = System.currentTimeMillis();
                            } else {
                                handled = 0;
                            }
                        }
                    } else {
                        handled = 0;
                    }
                } else {
                    handled = 0;
                }
                changed |= handled;
            }
            // One save and one balance relayout cover the whole batch of records.
            if (changed != 0) {
                GameLoader.instance2.saveState();
                IntBuffer buffer = VoiceManager.reelCache;
                buffer.length = 0;
                buffer.appendInt(scoreValue);
                balanceLabel.layoutChars(buffer.chars, buffer.length, 0);
            }
        }
    }

    @Override
    public final void onDraw() {
        background.draw();
        Drawable map = mapImage;
        // The map is drawn untinted through the viewport transform that updateCamera keeps
        // current.
        map.color = 16777215;
        map.setMatrix(mapTransform);
        // Markers and labels are drawn at half the map zoom.
        int markerScale = ParcelCodec.mulFixed(32768, zoom);
        openBatch.draw(viewport);
        visitedBatch.draw(viewport);
        int cellIndex = selectedCell;
        if (cellIndex != -1) {
            // pulsing cursor on the selected node
            int worldX = cellX[cellIndex];
            int worldY = cellY[cellIndex];
            int screenX = ParcelCodec.mulFixed(worldX - cameraX, zoom);
            int screenY = ParcelCodec.mulFixed(worldY - cameraY, zoom);
            FixedAffine2 marker = this.markerTransform;
            marker.translateX = screenX;
            marker.translateY = screenY;
            CurveSampler curve = selectionCurve;
            // The cursor's scale follows selectionCurve, looping every curve.max frames.
            int step = frame % curve.max;
            int[] values = CurveSampler.scratch;
            curve.sample(step, values);
            int scale = ParcelCodec.mulFixed(markerScale, values[0]);
            FixedAffine2 pulse = this.markerTransform;
            pulse.scaleX = scale;
            pulse.skewX = 0;
            pulse.skewY = 0;
            pulse.scaleY = scale;
            cursorItem.drawPart(2, pulse);
        }
        int labelCount = labels.length;
        // Each label sits at its node's screen position, 20 pixels further down scaled by zoom.
        for (int index = 0; index < labelCount; index++) {
            SceneNode position = labels[index].widget;
            int screenX = ParcelCodec.mulFixed(position.x - cameraX, zoom);
            int screenY = ParcelCodec.mulFixed(position.y - cameraY, zoom);
            int labelScale = ParcelCodec.mulFixed(32768, zoom);
            FixedAffine2 transform = this.markerTransform;
            transform.scaleX = labelScale;
            transform.skewX = 0;
            transform.skewY = 0;
            transform.scaleY = labelScale;
            transform.translateX = 0;
            transform.translateY = 0;
            int y = ParcelCodec.mulFixed(20, zoom) + (screenY >> 16);
            labelTexts[index].setPosition(screenX >> 16, y, 20);
        }
        hud.drawPart(0, hudTransform);
        // HUD part 1 is drawn while the balance is below 200.
        if (scoreValue < 200) {
            hud.drawPart(1, hudTransform);
        }
        DisplayItem button = actionButton;
        short frames = button.frameCount;
        // The action button animates by frame, cycling through frameCount + 1 frames.
        int buttonFrame = Game.frameCount % (frames + 1);
        FixedAffine2 buttonTransform = VoiceManager.drawMatrix;
        int iconX = coinIconX << 16;
        int iconY = coinIconY << 16;
        buttonTransform.translateX = iconX;
        buttonTransform.translateY = iconY;
        button.drawPart(buttonFrame, buttonTransform);
        balanceLabel.setPosition(coinsLabelX, coinsLabelY, 48);
        // experience bar
        Drawable bar = SpriteItem.obtain(70);
        SpriteItem fill = SpriteItem.obtain(71);
        int barWidth = bar.width;
        int barHeight = bar.height;
        float barY = 10;
        bar.setPosition(25, barY, 0);
        int fillWidth = xpBarWidth;
        // The fill is clipped to xpBarWidth, so it is skipped at width 0.
        if (fillWidth > 0) {
            fill.applyClip(fillWidth, barHeight, 25, 10);
        }
        Drawable xpText = xpLabel;
        float textX = barWidth / 2 + 25;
        xpText.setPosition(textX, barHeight / 2 + 12, 48);
        Drawable levelText = levelLabel;
        barHeight += 12;
        levelText.setPosition(textX, barHeight, 20);
        if (hasProgress()) {
            // The badge shows sprite 1 while rewards wait and sprite 2 otherwise, placed just
            // right of the bar.
            Drawable badge = SpriteItem.obtain(playerState.pendingDrain > 0 ? 1 : 2);
            int badgeX = bar.width + 25;
            badge.color = -1;
            float badgeLeft = badgeX;
            badge.setPosition(badgeLeft, barY, 5);
            // blink while rewards are waiting
            if ((Game.frameCount & 0x10) != 0 && playerState.pendingDrain > 0) {
                // While rewards wait, every other 16-frame span draws the badge a second time with
                // another colour, which makes it blink.
                badge.color = 16777215;
                badge.setPosition(badgeLeft, barY, 5);
            }
        }
        if (infoShown) {
            // The info panel sits 20 pixels, scaled by zoom, right of the selected node and is
            // centred on it vertically.
            int screenX = ParcelCodec.mulFixed(cellX[selectedCell] - cameraX, zoom) >> 16;
            int screenY = ParcelCodec.mulFixed(cellY[selectedCell] - cameraY, zoom) >> 16;
            int left = ParcelCodec.mulFixed(20, zoom) + screenX;
            ColorSet panel = this.infoPanel;
            int panelHeight = panel.height;
            int top = screenY - panelHeight / 2;
            GlPrimitives.drawQuad(-872415232, left, top, panel.width, panelHeight);
            int textTop = top + 12;
            int iconCenterY = panel.title.getHeight() / 2 + textTop - 2;
            Drawable title = panel.title;
            float titleY = textTop;
            title.setPosition(left + 6, titleY, 5);
            int lineY = panel.title.getHeight() + textTop + 2;
            int lineColor = panel.title.getColor();
            float line = lineY;
            GlPrimitives.drawLine(lineColor, left + 1, line, panel.width + left - 1, line);
            // Cost and level are laid out right to left from 12 pixels inside the panel's right
            // edge, each icon to the left of its number.
            int right = panel.width + left - 12;
            if ((panel.flags & 1) != 0) {
                Drawable coin = SpriteItem.obtain(20);
                panel.costText.setPosition(right, titleY, 6);
                int coinX = right - panel.costText.getWidth();
                coin.setPosition(coinX, iconCenterY, 34);
                right = coinX - coin.width;
            }
            if ((panel.flags & 2) != 0) {
                panel.levelText.setPosition(right, titleY, 6);
                int levelX = right - panel.levelText.getWidth();
                panel.levelIcon.setPosition(levelX, iconCenterY, 34);
            }
            left += 12;
            int descriptionY = panel.title.getHeight() + textTop + 12;
            panel.description.setPosition(left, descriptionY, 5);
        }
        // Shop, exit, zoom and reward icons are drawn at fixed screen places that match the
        // regions from layoutUi.
        SpriteItem.obtain(50).setPosition(shopIconX, 0.0F, 20);
        exitIcon.setPosition(20.0F, screenHeight - 20, 9);
        (zoom < 163840 ? zoomInIcon : zoomOutIcon).setPosition(screenWidth - 20, screenHeight - 20, 10);
        if (uiGroup.getFlag(4)) {
            rewardIcon.setPosition(screenWidth / 2, screenHeight - 20, 24);
        }
        // During mode 5, page 1 draws the result panel and later pages the level-up panel.
        if (mode == 5) {
            if (actionStep == 1) {
                resultPanel.draw();
            } else {
                levelUpPanel.draw();
            }
        }
        // The popup is drawn last so it covers everything else.
        MessagePopup popup = rewardPopup;
        if (popup.playing) {
            popup.draw();
        }
    }

    @Override
    public final void onPointerReleased(final int x, final int y) {
        // A release acts on a region only when it matches the region that was pressed, so sliding
        // off a button cancels it.
        int buttonId = uiGroup.getValueAt(x, y);
        int pressedButton = this.touchedButton;
        this.touchedButton = 0;
        if (buttonId == pressedButton) {
            // released on the button that was pressed
            handleAction(buttonId);
            return;
        }
        int currentMode = mode;
        // A release in press mode is a tap; a release in drag mode ends a drag; other modes ignore
        // it.
        if (currentMode != 2) {
            if (currentMode == 3) {
                int now = Game.frameCount;
                // lastTapFrame is updated on every tap, so a second tap within 10 frames zooms at
                // that point instead of selecting.
                int sinceLastTap = now - lastTapFrame;
                lastTapFrame = now;
                if (sinceLastTap >= 10) {
                    mode = 0;
                    // find the nearest visible node within reach of the finger
                    int touchRadius = ParcelCodec.mulFixed(40, zoom);
                    int maxDistance = touchRadius * touchRadius;
                    // The tap radius is 40 pixels times the zoom, so it is 100 pixels at 2.5x, and
                    // distances are compared squared.
                    int count = cells.length;
                    int minDistance = Integer.MAX_VALUE;
                    int minCell = -1;
                    for (int cell = 0; cell < count; cell++) {
                        // Only nodes whose screen position is inside the screen and that are shown
                        // in a batch can be picked.
                        int left = ParcelCodec.mulFixed(cellX[cell] - cameraX, zoom) >> 16;
                        int top = ParcelCodec.mulFixed(cellY[cell] - this.cameraY, zoom) >> 16;
                        int width = screenWidth;
                        int height = screenHeight;
                        boolean onScreen = !(left < 0 || left >= width + 0 || top < 0 || top >= height + 0);
                        if (onScreen && cells[cell].selected != -1) {
                            int distanceX = left - x;
                            int distanceY = top - y;
                            int distanceCursor = distanceY * distanceY + distanceX * distanceX;
                            // The closest node within the radius wins; on equal distance the lower
                            // index is kept.
                            if (distanceCursor <= maxDistance && distanceCursor < minDistance) {
                                minCell = cell;
                                minDistance = distanceCursor;
                            }
                        }
                    }
                    // A tap away from every node clears the selection, the panel, the fight button
                    // and the reward button.
                    if (minCell == -1) {
                        selectedCell = -1;
                        infoShown = false;
                        canAct = false;
                        uiGroup.setFlag(4, false);
                        chooseBackground();
                        return;
                    }
                    VoiceManager.playNext();
                    // A new selection refreshes canAct, the info panel, the action button and the
                    // reward button together.
                    selectedCell = minCell;
                    canAct = canSelectCell();
                    updateInfoPanel();
                    chooseBackground();
                    Message rewardList = cells[selectedCell].icon;
                    uiGroup.setFlag(4, rewardList != null && allCellsVisited(rewardList));
                    return;
                }
                // a second quick tap zooms
                startScroll(x, y);
            }
        } else {
            // finish panning
            mode = 0;
            // A release within 2 frames of the last move starts a fling, with the pixel delta
            // turned into map units at the current zoom.
            if (frame - touchedFrame < 2) {
                velocityX = toFixed(deltaX);
                velocityY = toFixed(deltaY);
            }
        }
    }

    @Override
    public final void onShow() {
        // The badge region, labels, balance and fight button are refreshed every time the screen
        // is shown.
        uiGroup.setFlag(6, hasProgress());
        updateLevelText();
        IntBuffer buffer = VoiceManager.reelCache;
        buffer.length = 0;
        buffer.appendInt(scoreValue);
        balanceLabel.layoutChars(buffer.chars, buffer.length, 0);
        canAct = canSelectCell();
        chooseBackground();
        PooledObject message;
        // The intro message takes priority; the finals message is shown only when no intro is due,
        // and each clears its flag.
        if (firstRun) {
            firstRun = false;
            message = PooledObject.freePool[208];
        } else {
            if (!finalReached) {
                return;
            }
            finalReached = false;
            message = PooledObject.freePool[206];
        }
        showMessage((Message) message);
    }

    /**
     * Returns the table entry at the index, clamped to the table's range.
     */
    public static int lookupValue(int index, int[] values) {
        // An index past either end picks the nearest entry: index 12 in a 10-entry table gives
        // entry 9.
        return values[ByteArrayUtil.clamp(index, 0, values.length - 1)];
    }

    /**
     * Computes the distance between two touch points
     * <ul><li><tt>distance = sqrt(dX*dX + dY*dY)</tt></li>
     * <li>dX = x1 - x2</li>
     * <li>dY = y1 - y2</li></ul>
     * using a bitwise integer square root.
     */
    public static int computeDistance(final int[] x, final int[] y) {
        // The finger offsets are scaled to screen pixels before being squared.
        int scaleX = Game.touchScaleX;
        int scaleY = Game.touchScaleY;
        int result = 0;
        // convert pixel dimensions into actual dimensions
        int dX = (x[0] - x[1]) * scaleX >> 16;
        int dY = (y[0] - y[1]) * scaleY >> 16;
        // The squared distance must fit in an int, so the result is at most 65535.
        int pixelDistance = dY * dY + dX * dX;
        // A zero distance returns 0 without entering the loop.
        if (pixelDistance > 0) {
            int shift = 15;
            int bit = 32768;
            while (true) {
                // The root is built one bit at a time from the top; limit is (2r + bit) * bit, the
                // growth of r squared if bit is added, since bit is 1 << shift.
                int limit = result + result + bit << shift;
                if (pixelDistance >= limit) {
                    result += bit;
                    pixelDistance -= limit;
                }
                bit >>= 1;
                // Squared distance 25 yields bits 4 then 1, taking off 16 and 9, and returns 5.
                if (shift == 0) {
                    return result;
                }
                shift--;
            }
        }
        return result;
    }

    public final void addButton(int buttonType, int x, int y, int padRadius) {
        // Reads the part bounds last written to tmpBounds, relative to the HUD, and adds the HUD
        // offset passed in x and y.
        FixedBox bounds = DisplayItem.tmpBounds;
        int l = bounds.left;
        int t = bounds.top;
        int w = bounds.right - l >> 16;
        int h = bounds.bottom - t >> 16;
        int pad = padRadius * 2;
        // The region grows by padRadius on every side, so a padding of 20 adds 40 pixels to each
        // dimension.
        uiGroup.put(buttonType, (x + l >> 16) - padRadius, (y + t >> 16) - padRadius, w + pad, h + pad);
    }

    public final boolean hasProgress() {
        TimedCounter player = playerState;
        // The badge region is live once the player has a level, a pending reward or a recorded
        // purchase.
        return player.level > 0 || player.pendingDrain > 0 || purchaseTime > 1L;
    }

    public final boolean isPremium() {
        // Any unlock bit or a recorded purchase counts; this picks the richer coin table on wins.
        return unlockedFlags != 0 || purchaseTime > 1L;
    }

    public final boolean allCellsVisited(Message unitSet) {
        if (unitSet == null) {
            return false;
        }
        // True only when every node sharing this reward is visited; a reward no node shares also
        // gives true.
        for (int j = 0; j < cells.length; j++) {
            if (cells[j].icon == unitSet && visited[j] == 0) {
                // not visited
                return false;
            }
        }
        return true;
    }

    public final void restart() {
        // Before the first load, a restart is a fresh load with no save data.
        if (this.playerState == null) {
            loadState(null, 7);
            return;
        }
        // restart level
        this.scoreValue = 50;
        totalPoints = 0;
        streak = 0;
        victories = 0;
        victoryLevels = 0;
        defeats = 0;
        defeatLevels = 0;
        surrenders = 0;
        surrenderLevels = 0;
        // All visits are cleared and node 0 becomes the first visit, as loadState does for an
        // empty save.
        for (int b = 0; b < visited.length; b++) {
            visited[b] = 0;
        }
        visited[0] = 1;
        visitedCount = 1;
        // reset zoom
        this.zoom = 65536;
        // reset the bounds of the map
        this.updateScale();
        // select and center on start node
        this.selectedCell = 1;
        // The zoom and bounds are reset before centring, since the clamp depends on them.
        centerOnSelected();
        // reset player
        this.playerState.reset();
        // Batches are rebuilt after the player reset so node colours match the new level.
        setupBoard();
        // firstRun makes the next onShow show the intro message again.
        firstRun = true;
        mode = 0;
        uiGroup.setFlag(4, false);
        uiGroup.setFlag(6, hasProgress());
    }

    public final void centerOnSelected() {
        // Puts the selected node in the middle of the view by moving the camera back half a
        // visible width and height, within the bounds.
        this.cameraX = ByteArrayUtil.clamp(cellX[selectedCell] - cameraOffsetX / 2, minCameraX, maxCameraX);
        this.cameraY = ByteArrayUtil.clamp(cellY[selectedCell] - cameraOffsetY / 2, minCameraY, maxCameraY);
        this.updateCamera();
    }

    /** Converts a screen distance in fixed point to map units at the current zoom. */
    public final int toFixed(int value) {
        // 100 pixels (6553600) at zoom 163840 gives 40 map units (2621440).
        return ParcelCodec.divFixed(value, zoom);
    }

    public final void updateScale() {
        // visible region in map units
        cameraOffsetX = toFixed(screenWidth << 16);
        // 16777216 is 256 pixels and 19660800 is 300 pixels in fixed point, both converted to map
        // units at the current zoom.
        cameraOffsetY = toFixed(screenHeight << 16);
        int margin = toFixed(16777216);
        int quarterMargin = margin / 4;
        int extraWidth = toFixed(19660800);
        int halfMargin = margin / 2;
        // The camera may go 64 pixels past the left edge and 256 past the top.
        this.minCameraX = 0 - quarterMargin;
        this.minCameraY = 0 - margin;
        // On the right and bottom it may go 300 and 128 pixels past the map, with the maximum
        // never below 0 for small maps.
        this.maxCameraX = Math.max(0, mapWidth + extraWidth - cameraOffsetX);
        this.maxCameraY = Math.max(0, mapHeight + halfMargin - cameraOffsetY);
    }

    public final void setZoom(int newZoom, int anchorX, int anchorY, int worldX, int worldY) {
        // The bounds must be updated at the new zoom before the camera is clamped to them.
        zoom = newZoom;
        updateScale();
        int offsetX = toFixed(anchorX);
        int offsetY = toFixed(anchorY);
        // The camera is placed so the world point lands on the screen anchor at the new zoom, then
        // clamped.
        cameraX = ByteArrayUtil.clamp(worldX - offsetX, minCameraX, maxCameraX);
        cameraY = ByteArrayUtil.clamp(worldY - offsetY, minCameraY, maxCameraY);
        updateCamera();
    }

    @Override
    public final void onEnter() {
        int pending = this.pendingAchievements;
        // The bits are cleared only when reportAchievements ran, so they are kept while the
        // service is unavailable.
        if (pending != 0 && reportAchievements(pending)) {
            this.pendingAchievements = 0;
        }
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void onKeyPressed(int key) {
        // Key 13 acts like a tap on whatever is in front: the popup first, then the result pages,
        // then the fight button when idle.
        if (key == 13) {
            int action;
            if (rewardPopup.playing) {
                action = 11;
            } else {
                int currentMode = mode;
                if (currentMode == 5) {
                    action = 7;
                } else {
                    if (currentMode != 0) {
                        return;
                    }
                    action = 2;
                }
            }
            handleAction(action);
        }
    }

    @Override
    public final void onPointerMoved(final int x, final int y) {
        // While a button is held, moves neither pan nor drag.
        if (touchedButton != 0) {
            return;
        }
        // In press mode the offset is measured from the press point; while dragging touchX and
        // touchY follow the finger, so each offset is per move.
        int moveX = x - touchX;
        int moveY = y - touchY;
        // track this frame
        touchedFrame = frame;
        // The offset is stored as one third of its pixel size in fixed point for a possible fling.
        deltaX = moveX * 21845;
        deltaY = moveY * 21845;
        int currentMode = mode;
        if (currentMode != 2) {
            // Movement past dragThreshold, either way, turns a press into a drag.
            if (currentMode == 3 && (Math.abs(moveX) > dragThreshold || Math.abs(moveY) > dragThreshold)) {
                // start dragging
                mode = 2;
            }
        } else {
            // scrolling the map
            touchX = x;
            // The map follows the finger: the camera moves the other way, divided by the zoom.
            touchY = y;
            cameraX = ByteArrayUtil.clamp(cameraX - toFixed(moveX << 16), minCameraX, maxCameraX);
            cameraY = ByteArrayUtil.clamp(cameraY - toFixed(moveY << 16), minCameraY, maxCameraY);
            this.updateCamera();
        }
    }

    @Override
    public final void onPointerPressed(final int x, final int y) {
        // A press on a region only records its id, and the action runs on release.
        int buttonType = uiGroup.getValueAt(x, y);
        if (buttonType != -1) {
            // The pressed button is recorded so the release in onPointerReleased can match it.
            touchedButton = buttonType;
            return;
        }
        // Map presses start only from idle, so they are ignored during zoom animation and the
        // result pages.
        if (mode != 0) {
            return;
        }
        // Mode 3 waits for the finger to move past dragThreshold or be released; any inertia is
        // stopped.
        mode = 3;
        velocityX = 0;
        velocityY = 0;
        touchX = x;
        touchY = y;
        deltaX = 0;
        deltaY = 0;
    }

    @Override
    public final void onSurfaceChanged(int sx, int sy) {
        // The game's surface data is updated first, because layoutUi reads Game.width, Game.height
        // and Game.dpi.
        Game.instance.update();
        layoutUi();
    }
}
