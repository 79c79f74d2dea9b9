package game;

import assets.ImageLoader;
import billing.PurchaseResult;
import data.SaveReader;
import data.TextBuffer;
import fixed.FixedMath;
import geom.Bounds;
import app.geometry.CurveSampler;
import geom.Transform;
import graphics.DisplayItem;
import menu.HighScores;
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
import services.ServiceData;
import app.signin.PageEntry;
import app.signin.PageIndex;
import app.signin.SignInManager;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import app.games.service.ShortRecordTable;
import util.MathUtil;

/**
 * Map screen on which the player picks the next node to battle.
 * <p>
 * Nodes become available as the player levels up; visited nodes are remembered in the save state.
 */
public final class GameScreen2 extends Activity {
    /**
     * This is set in onAttach.
     */
    public static GameScreen2 instance;
    public int cameraOffsetX;
    public int victoryLevels;
    public int cameraOffsetY;
    public int surrenders;
    public int minCameraX;
    public int surrenderLevels;
    public int maxCameraX;
    public int defeats;
    public int minCameraY;
    public int defeatLevels;
    public int maxCameraY;
    public int unlockedFlags;
    /** zoom factor, in fixed point */
    public int zoom;
    public TimedCounter playerState;
    public TimedCounter opponentState;
    public int touchedFrame;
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
    public int shownXp;
    public int deltaX;
    public int actionStep;
    public int deltaY;
    public int pendingXp;
    public int dragThreshold;
    public int hintCount;
    /** animating zoom */
    public int zoomAnchorX;
    public PlayerList pendingMessage;
    public int zoomAnchorY;
    public ResultPanel resultPanel;
    public int zoomStart;
    public LevelUpPanel levelUpPanel;
    public int zoomTargetX;
    public IntroSequence rewardPopup;
    public int zoomTargetY;
    public UpgradeScreen playerAction;
    public int zoomEnd;
    public ShopScreen shopAction;
    public int zoomStartFrame;
    public PurchaseScreen buyAction;
    public PurchaseScreen upgradeAction;
    public CurveSampler selectionCurve;
    public boolean firstRun;
    public int coinsLabelX;
    public boolean finalReached;
    public int coinsLabelY;
    public int pendingAchievements;
    public TextBuilder balanceLabel;
    public boolean pinching;
    /** images */
    public SpriteItem zoomInIcon;
    public int pinchCenterX;
    public SpriteItem zoomOutIcon;
    public int pinchCenterY;
    public SpriteItem exitIcon;
    public int initZoomLevel;
    public SpriteItem rewardIcon;
    public int touchDistance;
    public GroupData levelData;
    public DisplayItem cursorItem;
    public int touchedButton;
    public Button[] cells;
    public int[] cellX;
    public DisplayItem hud;
    public int[] cellY;
    public TextBuilder[] cellLabels;
    public int coinIconX;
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
    public Transform mapTransform;
    public boolean canAct;
    public int mapWidth;
    public int lastTapFrame;
    public int mapHeight;
    public int totalPoints;
    public int frame;
    public int streak;
    public int screenWidth;
    public int scoreValue;
    public int screenHeight;
    public long purchaseTime;
    /** action mode */
    public int mode;
    /** order in which each node was visited, 0 if not visited */
    public byte[] visited;
    /** the camera coordinates, in fixed point */
    public int cameraX;
    public int visitedCount;
    public int cameraY;
    public int victories;
    public Transform viewport = new Transform();
    /**
     * A value of -1 means no node is selected.
     */
    public int selectedCell = -1;
    public final ShortRecordTable uiGroup = new ShortRecordTable(16);
    public CloudConfig background = new CloudConfig();
    public Transform hudTransform = new Transform();
    public Transform markerTransform = new Transform();

    @Override
    public final boolean onInput(int keysPressed, int keysDown, int[] xTouch, int[] yTouch) {
        // The number of active pointers is the count of pressed or held bits.
        int touchCount = Integer.bitCount(keysPressed | keysDown);
        if (this.pinching) {
            if (keysDown == 0) {
                this.pinching = false;
                mode = 0;
                return true;
            }
            // Bits 0 and 1 of keysDown are the first two pointers, and both must be held.
            if (touchCount == 2 && keysDown == 3) {
                // The finger-spread ratio is computed in 16.16 fixed point, and its change from
                // 1.0 is halved before scaling the zoom at pinch start. The result is clamped to
                // about 0.7..2.5. For example, fingers twice as far apart give a ratio of 2.0,
                // which becomes 1.5, so a zoom of 1.0 becomes 1.5.
                int distance = MathUtil.clamp(FixedMath.mul(((computeDistance(xTouch, yTouch) << 16) / touchDistance - 65536) / 2 + 65536, initZoomLevel), 45875, 163840);
                int anchorX = pinchCenterX << 16;
                int anchorY = pinchCenterY << 16;
                int worldX = FixedMath.div(anchorX, zoom) + cameraX;
                int centerY = pinchCenterY << 16;
                setZoom(distance, anchorX, anchorY, worldX, FixedMath.div(centerY, zoom) + cameraY);
            }
            return true;
        }
        if (touchCount <= 1) {
            return false;
        }
        int currentMode = mode;
        if (currentMode != 0 && currentMode != 3 && currentMode != 2) {
            return false;
        }
        if (keysDown == 3) {
            // The distance is at least 1 because the pinch handler divides by it.
            int touchDistance = Math.max(1, computeDistance(xTouch, yTouch));
            this.pinching = true;
            int touchX = (xTouch[0] + xTouch[1]) / 2;
            pinchCenterX = Game.scaleX * touchX >> 16;
            int touchY = (yTouch[0] + yTouch[1]) / 2;
            pinchCenterY = Game.scaleY * touchY >> 16;
            initZoomLevel = zoom;
            this.touchDistance = touchDistance;
        }
        return false;
    }

    @Override
    public final void onCreate() {
        // increase our frame counter
        frame++;
        if (mode == 4) {
            // transition in 10 ticks
            int delta = Game.ticks - zoomStartFrame;
            int x = zoomTargetX;
            int originX = (x + 0) * delta / 10;
            int y = zoomTargetY;
            int originY = (y + 0) * delta / 10;
            int zoomStartValue = zoomStart;
            // The zoom is interpolated linearly over 10 ticks while the world point zoomTarget
            // stays under the screen anchor. The animation ends only when exactly 10 ticks have
            // passed.
            setZoom((zoomEnd - zoomStartValue) * delta / 10 + zoomStartValue, zoomAnchorX, zoomAnchorY, x, y);
            if (delta == 10) {
                mode = 0;
            }
        }
        this.cameraX = MathUtil.clamp(this.cameraX - velocityX, minCameraX, maxCameraX);
        this.cameraY = MathUtil.clamp(this.cameraY - velocityY, minCameraY, maxCameraY);
        this.updateCamera();
        // slow the camera down
        int speedX = velocityX;
        // Friction moves each velocity toward zero by at most 0.5 (32768) per frame. For example,
        // 1.25 becomes 0.75, and 0.25 stops at 0.
        velocityX = MathUtil.clamp(-speedX, -32768, 32768) + speedX;
        int speedY = velocityY;
        velocityY = MathUtil.clamp(-speedY, -32768, 32768) + speedY;
        if (mode != 5) {
            int remaining = pendingXp;
            if (remaining > 0) {
                TimedCounter player = playerState;
                // XP is paid out at most 1/64 of the current level's span per frame, so a full
                // level takes at least 64 frames. With levelStartXp 1000 and nextLevelXp 1640, a
                // step is 10.
                int step = Math.min(remaining, (player.nextLevelXp - player.levelStartXp) / 64);
                pendingXp -= step;
                if (playerState.advance(step)) {
                    int level = playerState.level;
                    int milestone;
                    // levelCaps is only indexed below level 4, and from level 4 on there is no
                    // cap.
                    if (level < 4) {
                        milestone = LevelTables.levelCaps[level];
                    } else {
                        milestone = Integer.MAX_VALUE;
                    }
                    if (levelCap != milestone) {
                        levelCap = milestone;
                        short[] messages = LevelTables.levelMessages;
                        // levelMessages is indexed only below level 5, and -1 means no message for
                        // that level.
                        if (level < 5) {
                            short id = messages[level];
                            if (id != -1) {
                                showMessage((PlayerList) PooledObject.freePool[id]);
                            }
                        }
                    }
                    int cap = levelCap;
                    SpriteBatch batch = openBatch;
                    int count = cells.length;
                    for (int index = 0; index < count; index++) {
                        Button button = cells[index];
                        // only visible, unvisited cells
                        if (button.spriteIndex != -1 && visited[index] == 0) {
                            int colour = lookupValue(Math.max(0, button.level - playerState.level), LevelTables.nodeColors);
                            // locked until a higher player level
                            if (button.level >= cap) {
                                colour = -16777120;
                            }
                            if (button.kind == 1) {
                                colour = -1;
                            }
                            int premultiplied = Drawable.premultiplyColor(colour, 1);
                            short slot = batch.slots[button.spriteIndex];
                            int[] colors = batch.colors;
                            // The batch is marked dirty only when the colour changes.
                            if (colors[slot] != premultiplied) {
                                colors[slot] = premultiplied;
                                batch.markDirty(slot);
                            }
                        }
                    }
                }
                updateLevelText();
                GameLoader.instance2.needsSave = true;
            }
        }
    }

    public final boolean canSelectCell() {
        int cellIndex = selectedCell;
        if (cellIndex == -1) {
            return false;
        }
        if (visited[cellIndex] != 0) {
            return false;
        }
        Button cell = cells[cellIndex];
        // Kind 1 nodes ignore level and cost and require unlock bit 0x100.
        if (cell.kind == 1) {
            return (unlockedFlags & 0x100) != 0;
        }
        // A node at or above the level cap is locked whatever the coins.
        if (cell.level >= levelCap) {
            return false;
        }
        return scoreValue >= cell.cost;
    }

    public final void setupBoard() {
        int count = cells.length;
        int level = playerState.level;
        int cap;
        if (level < 4) {
            cap = LevelTables.levelCaps[level];
        } else {
            cap = Integer.MAX_VALUE;
        }
        levelCap = cap;
        if (openBatch == null) {
            openBatch = new SpriteBatch();
        }
        SpriteBatch open = openBatch;
        SpriteItem openImage = SpriteItem.obtain(37);
        open.reset(count);
        int openHalfWidth = openImage.width / 2;
        int openHalfHeight = openImage.height / 2;
        open.image = openImage;
        open.offsetX = openHalfWidth;
        open.offsetY = openHalfHeight;
        open.innerOffsetX = openHalfWidth / 2;
        open.innerOffsetY = openHalfHeight / 2;
        if (visitedBatch == null) {
            visitedBatch = new SpriteBatch();
        }
        SpriteBatch done = visitedBatch;
        SpriteItem doneImage = SpriteItem.obtain(25);
        done.reset(count);
        int doneHalfWidth = doneImage.width / 2;
        int doneHalfHeight = doneImage.height / 2;
        done.image = doneImage;
        done.offsetX = doneHalfWidth;
        done.offsetY = doneHalfHeight;
        done.innerOffsetX = doneHalfWidth / 2;
        done.innerOffsetY = doneHalfHeight / 2;
        // Final nodes get sprites only once visitedCount reaches cells.length - 3. With 20 cells
        // that is 17, and the count includes the start node.
        int finalThreshold = cells.length - 1 - 2;
        boolean finalOpen = visitedCount >= finalThreshold;
        for (int index = 0; index < count; index++) {
            Button cell = cells[index];
            int x = cellX[index] >> 16;
            int y = cellY[index] >> 16;
            // Visit orders are stored as bytes and read unsigned, so orders 128..255 still compare
            // as larger.
            int order = visited[index] & 0xff;
            // final nodes stay hidden until enough nodes are visited
            if (cell.kind != 2 || finalOpen) {
                int sprite;
                if (order == 0) {
                    int colour = -1;
                    int levelColour = lookupValue(Math.max(0, cell.level - playerState.level), LevelTables.nodeColors);
                    if (cell.level >= cap) {
                        levelColour = -16777120;
                    }
                    if (cell.kind != 1) {
                        colour = levelColour;
                    }
                    sprite = open.add(x, y, Drawable.premultiplyColor(colour, 1));
                } else {
                    sprite = done.add(x, y, -1);
                }
                cell.spriteIndex = sprite;
            }
        }
        // Both batches are built only after every node has been added.
        open.build();
        done.build();
    }

    public final void handleAction(int buttonType) {
        switch (buttonType) {
            case 1:
                dispatchBack();
                return;
            case 2:
                // A battle cannot start while earned XP is still being paid out.
                if (canAct && pendingXp == 0) {
                    VoiceManager.playNext();
                    Button button = cells[selectedCell];
                    if (scoreValue < button.cost) {
                        return;
                    }
                    // Kind 1 nodes always battle at one level above the player, with a fresh seed
                    // each time.
                    if (button.kind == 1) {
                        button.level = playerState.level + 1;
                        button.seed = MathUtil.random(2);
                    }
                    if (button.kind == 2) {
                        button.seed = MathUtil.random(2);
                    }
                    // The coin balance is copied into the player state before the battle screen
                    // reads it.
                    playerState.coins = scoreValue;
                    TimedCounter opponent = opponentState;
                    opponent.title = button.name;
                    opponent.coins = button.cost;
                    int opponentLevel = opponent.level = button.level;
                    opponent.subtitle = button.description;
                    opponent.skin = button.skin;
                    ((Ticker) PooledObject.freePool[98]).prepareDeck(opponentLevel * 1, opponent.deck);
                    BattleScreen battle = BattleScreen.instance;
                    battle.returnTo = this;
                    int seed = button.seed;
                    TimedCounter player = playerState;
                    TimedCounter enemy = opponentState;
                    // This is an offline battle against the computer.
                    battle.bridge = null;
                    battle.online = false;
                    BattleScreen.copyUnitState(player.level, battle.playerOne, player);
                    BattleScreen.copyUnitState(enemy.level, battle.playerTwo, enemy);
                    battle.playerTwo.computer = true;
                    battle.startBattle(2, seed);
                    // switch to battle screen
                    GameLoader.instance2.switchScreen(BattleScreen.instance);
                    mode = 0;
                    // The game is saved after the screen switch, so the mode reset above is part
                    // of the save.
                    GameLoader.instance2.save();
                }
                return;
            case 3: {
                // zoom in or out around the selected node, or the middle of the screen
                int xx = screenWidth / 2;
                int yy = screenHeight / 2;
                int cellIndex = selectedCell;
                if (cellIndex != -1) {
                    // The selected node's screen position in pixels is (world - camera) * zoom,
                    // shifted down from 16.16.
                    xx = FixedMath.mul(cellX[cellIndex] - cameraX, zoom) >> 16;
                    yy = FixedMath.mul(cellY[selectedCell] - cameraY, zoom) >> 16;
                }
                VoiceManager.playNext();
                startScroll(xx, yy);
                return;
            }
            case 4:
                showMessage(cells[selectedCell].reward);
                return;
            case 5:
                VoiceManager.playNext();
                GameLoader.instance2.attachScreen(playerAction);
                return;
            case 6:
                VoiceManager.playNext();
                GameLoader.instance2.attachScreen(shopAction);
                return;
            case 7: {
                VoiceManager.playNext();
                TimedCounter player = playerState;
                int remaining = pendingXp;
                int level = player.level;
                // skip the level up pages when no level is gained
                if (level == 30 || player.xp + remaining < player.nextLevelXp) {
                    actionStep = 4;
                }
                // Step sequence: 1 is the result panel set by onBattleResult, 2 and 3 are level-up
                // pages, 4 grants a token, and 5 closes.
                int step = ++actionStep;
                ModelInfo model;
                if (step == 2) {
                    VoiceManager.fetch(179);
                    model = (ModelInfo) PooledObject.freePool[102];
                } else if (step == 3) {
                    model = BattleScreen.unitTypes[level];
                } else if (step == 4) {
                    player.tokens++;
                    uiGroup.setFlag(6, true);
                    GameLoader.instance2.needsSave = true;
                    model = (ModelInfo) PooledObject.freePool[101];
                } else {
                    if (step != 5) {
                        return;
                    }
                    mode = 0;
                    actionStep = 0;
                    uiGroup.remove(7);
                    PlayerList message = pendingMessage;
                    if (message != null) {
                        showMessage(message);
                    }
                    return;
                }
                levelUpPanel.show(model.widthSpan, model.label, model.numFrames);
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
                // When the popup has no more pages, its full-screen tap region is removed.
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
        // This toggles between zoom 1.0 and 2.5: at 2.5 or above it goes back to 1.0.
        int targetZoom = currentZoom >= 163840 ? 65536 : 163840;
        int anchorX = x << 16;
        int anchorY = y << 16;
        // This is the world point under the anchor, and setZoom keeps it there while zooming.
        int worldX = FixedMath.div(anchorX, currentZoom) + cameraX;
        int worldY = FixedMath.div(anchorY, zoom) + cameraY;
        zoomAnchorX = anchorX;
        zoomAnchorY = anchorY;
        zoomTargetX = worldX;
        zoomTargetY = worldY;
        zoomStart = zoom;
        zoomEnd = targetZoom;
        mode = 4;
        zoomStartFrame = Game.ticks;
    }

    public final void onBattleResult(int winner, int skin, boolean surrendered) {
        pendingMessage = null;
        TimedCounter player = playerState;
        player.skin = skin;
        // Surrendering in match type 0 counts as cancelled, with no cost, XP or result panel.
        boolean cancelled = surrendered && BattleScreen.instance.matchType == 0;
        boolean won = winner == player.side;
        Button cell = cells[selectedCell];
        int coinsGained;
        int points;
        int xp;
        // The starting node only pays a reward on a win, and a loss there is treated as cancelled.
        if (cell.kind == 1) {
            if (won) {
                coinsGained = lookupValue(cell.level, LevelTables.startRewards);
                scoreValue += coinsGained;
            } else {
                cancelled = true;
                coinsGained = 0;
            }
            points = 0;
            xp = 0;
        } else if (won) {
            victories++;
            victoryLevels += cell.level;
            VoiceManager.fetch(176);
            boolean normal = cell.kind == 0;
            infoShown = false;
            if (normal) {
                int[] rewards = isPremium() ? LevelTables.premiumRewards : LevelTables.victoryRewards;
                coinsGained = lookupValue(cell.level, rewards);
            } else {
                coinsGained = 0;
            }
            // The bonus is 100 per level above the player, clamped to 1..10, and is multiplied by
            // streak + 1. A node 3 levels up on a streak of 2 gives 300 * 3 = 900.
            int levelBonus = MathUtil.clamp(cell.level - playerState.level, 1, 10) * 100;
            points = streak * levelBonus + levelBonus;
            if (cell.kind == 2) {
                // Final nodes replace the bonus with 1000 per level above 30, clamped to 2..30.
                points = MathUtil.clamp(cell.level - 30, 2, 30) * 1000;
            }
            // Win XP is 700 + 100 per node level + 10 per player level, and 0 at level 30. Node 5
            // with player 4 gives 1240 before scaling.
            int baseXp = cell.level * 100 + 700;
            int playerLevel = playerState.level;
            xp = playerLevel * 10 + baseXp;
            if (playerLevel == 30) {
                xp = 0;
            }
            if (normal) {
                int index = selectedCell;
                // visitedCount rises only for kind 0 wins, and the new count is stored as this
                // node's order.
                int order = ++visitedCount;
                visited[index] = (byte) order;
                // move the node's sprite from the open batch to the visited batch
                SpriteBatch batch = openBatch;
                // Swap-remove: the batch's last sprite moves into the freed slot so drawn sprites
                // stay packed in the first count slots. slots maps a sprite index to its slot and
                // owners maps a slot back to its sprite index; the two must stay inverse for every
                // moved sprite.
                int sprite = cell.spriteIndex;
                int last = batch.count - 1;
                batch.count = last;
                short[] slots = batch.slots;
                short slot = slots[sprite];
                if (slot != last) {
                    short[] owners = batch.owners;
                    short owner = owners[last];
                    short[] xs = batch.xs;
                    xs[slot] = xs[last];
                    short[] ys = batch.ys;
                    ys[slot] = ys[last];
                    byte[] flags = batch.flags;
                    flags[slot] = flags[last];
                    int[] colors = batch.colors;
                    colors[slot] = colors[last];
                    owners[slot] = owner;
                    slots[owner] = slot;
                    batch.markDirty(slot);
                }
                // The removed sprite index no longer owns a slot, and it is parked in the
                // now-unused last position of owners.
                batch.slots[sprite] = -1;
                batch.owners[last] = (short) sprite;
                cell.spriteIndex = visitedBatch.add(cellX[index] >> 16, cellY[index] >> 16, -1);
            }
            scoreValue += coinsGained;
            // The streak is capped at 10.
            streak = Math.min(streak + 1, 10);
            int newTotal = this.totalPoints + points;
            this.totalPoints = newTotal;
            // encodedScores holds each value XORed with the mask, so the stored entry is unmasked,
            // raised to newTotal and masked again.
            if (newTotal > HighScores.scores[0]) {
                int[] stored = HighScores.encodedScores;
                stored[0] = Math.max(stored[0] ^ 0x98badcfe, newTotal) ^ 0x98badcfe;
            }
            int total = this.totalPoints;
            SignInManager services = SignInManager.getInstance();
            // A score is submitted only when the sign-in manager exists, is connected and reports
            // feature 2.
            if (services != null && services.connected && services.hasFeature(2)) {
                services.submitScore(total);
            }
            if (normal) {
                PlayerList reward = cell.reward;
                if (reward != null) {
                    // The reward message is queued once every node sharing this reward has been
                    // visited.
                    if (allCellsVisited(reward)) {
                        pendingMessage = reward;
                    }
                    int group = reward.selected;
                    if (group != -1) {
                        // One bit per reward group is set here, and onIdle reports it later.
                        pendingAchievements = 1 << group | pendingAchievements;
                    }
                }
                Button[] allCells = cells;
                int finalThreshold = allCells.length - 1 - 2;
                if (visitedCount >= finalThreshold) {
                    // reveal the final nodes
                    pendingMessage = (PlayerList) PooledObject.freePool[206];
                    SpriteBatch batch = openBatch;
                    int count = allCells.length;
                    for (int index = 0; index < count; index++) {
                        Button other = cells[index];
                        if (other.kind == 2 && other.spriteIndex == -1) {
                            int colour = lookupValue(Math.max(0, other.level - playerState.level), LevelTables.nodeColors);
                            other.spriteIndex = batch.add(cellX[index] >> 16, cellY[index] >> 16, Drawable.premultiplyColor(colour, 1));
                        }
                    }
                    selectedCell = visitedCount + 1;
                    updateInfoPanel();
                    centerOnSelected();
                }
            }
        } else if (!cancelled) {
            VoiceManager.fetch(174);
            infoShown = false;
            // A loss costs the node's entry cost, and the streak drops by 2 but not below 0.
            coinsGained = -cell.cost;
            scoreValue += coinsGained;
            streak = Math.max(streak - 2, 0);
            int baseXp;
            if (surrendered) {
                surrenders++;
                surrenderLevels += cell.level;
                // Surrender XP starts at 100 and defeat XP at 300, plus 20 per player level and 0
                // at level 30.
                baseXp = 100;
            } else {
                defeats++;
                defeatLevels += cell.level;
                baseXp = 300;
            }
            int playerLevel = playerState.level;
            xp = playerLevel * 20 + baseXp;
            if (playerLevel == 30) {
                xp = 0;
            }
            // Below level 3 the hint message is queued at most 3 times.
            if (playerLevel < 3) {
                int hints = hintCount;
                if (hints < 3) {
                    hintCount = hints + 1;
                    pendingMessage = (PlayerList) PooledObject.freePool[203];
                }
            }
            points = 0;
        } else {
            coinsGained = 0;
            points = 0;
            xp = 0;
        }
        if (cancelled) {
            mode = 0;
        } else {
            if (won) {
                boolean doubled = (unlockedFlags & 0x80) != 0;
                // Win XP is scaled by 1.7 and its low bit cleared so the halving below is exact.
                // For example, 1240 becomes 2108, which is kept with flag 0x80 or halved to 1054
                // without it.
                xp = xp * 170 / 100 & ~1;
                int half = xp / 2;
                if (!doubled) {
                    xp = half;
                }
            }
            resultPanel.show(won, cell.name, coinsGained, xp, points);
            // Mode 5 shows the result and level-up pages. The full-screen region 7 sends every tap
            // to handleAction(7), and pendingXp is only paid out by onCreate once mode leaves 5.
            mode = 5;
            actionStep = 1;
            pendingXp = xp;
            uiGroup.insert(7, 0, 0, screenWidth, screenHeight);
        }
        // The game is saved on every outcome, including cancelled ones.
        GameLoader.instance2.save();
    }

    public final void loadState(SaveReader in, int numberOfLevels) {
        // The map image and its size are loaded only on the first load.
        if (mapImage == null) {
            this.background.load();
            Entry[] entries = levelData.entries;
            for (int index = 0; index < entries.length; index++) {
                Entry entry = entries[index];
                // type 67 holds the map image
                if (entry.type == 67) {
                    SpriteItem image = ImageLoader.load(((ImageSprite) entry.data).imageId);
                    mapImage = image;
                    mapWidth = image.width << 16;
                    mapHeight = image.height << 16;
                    mapTransform = viewport;
                    break;
                }
            }
        }
        // Player and opponent states are recreated on every load, so the save below is applied to
        // fresh objects.
        TimedCounter player = new TimedCounter();
        playerState = player;
        player.side = 0;
        player.title = Base.NLS("PLAYER");
        playerState.subtitle = "";
        TimedCounter opponent = new TimedCounter();
        opponentState = opponent;
        opponent.side = 1;
        opponent.computer = true;
        playerAction = new UpgradeScreen(this.background, playerState);
        ShopScreen shop = new ShopScreen();
        shopAction = shop;
        CloudConfig mapBackground = this.background;
        TimedCounter state = playerState;
        shop.background = mapBackground;
        shop.state = state;
        PooledObject[] pool = PooledObject.freePool;
        (buyAction = (PurchaseScreen) pool[190]).background = mapBackground;
        (upgradeAction = (PurchaseScreen) pool[192]).background = mapBackground;
        infoPanel = new ColorSet();
        resultPanel = new ResultPanel(Base.NLS("SCORE POINTS"));
        levelUpPanel = new LevelUpPanel();
        rewardPopup = new IntroSequence();
        zoomInIcon = SpriteItem.obtain(72);
        zoomOutIcon = SpriteItem.obtain(73);
        exitIcon = SpriteItem.obtain(42);
        rewardIcon = SpriteItem.obtain(36);
        hud = DisplayItem.displayPool[186];
        balanceLabel = TextMetrics.registry[3].createBuilder();
        (levelLabel = TextMetrics.registry[0].createBuilder()).setColor(-13115393);
        (xpLabel = TextMetrics.registry[0].createBuilder()).setColor(-16777216);
        // A value of -1 never matches a clamped XP value, so the next updateLevelText always
        // relays out.
        shownXp = -1;
        zoom = 65536;
        ShortRecordTable group = this.uiGroup;
        group.size = 0;
        // These are the on-screen button regions; 4 and 6 start with their flag off.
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
        Entry[] entries = levelData.entries;
        int cellCount = 0;
        int labelCount = 0;
        // The first pass only counts nodes and labels so the arrays can be sized exactly.
        for (int index = 0; index < entries.length; index++) {
            byte type = entries[index].type;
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
        // finalStart counts entry positions, not node positions, so only nodes among the last two
        // entries become finals.
        int finalStart = entries.length - 2;
        int cellIndex = 0;
        int labelIndex = 0;
        for (int index = 0; index < entries.length; index++) {
            MapElement element = entries[index];
            byte type = element.type;
            if (type == 65) {
                Button object = (Button) element;
                cells[cellIndex] = object;
                SceneNode position = object.position;
                int x = position.x;
                int y = position.y;
                cellX[cellIndex] = x;
                cellY[cellIndex] = y;
                cellLabels[cellIndex] = metrics.createBuilder().layoutString(0, object.name);
                // the free starting node
                if (object.cost == 0) {
                    object.kind = 1;
                } else if (index >= finalStart) {
                    // the last nodes end the game
                    object.kind = 2;
                }
                cellIndex++;
            } else if (type == 66) {
                PlainElement object = (PlainElement) element;
                labels[labelIndex] = object;
                labelTexts[labelIndex] = metrics.createBuilder().layoutString(0, object.name);
                labelIndex++;
            }
        }
        this.visited = new byte[cellCount];
        layoutUi();
        if (in == null) {
            scoreValue = 50;
        } else {
            // The fields are read in the fixed order of the save layout, and any change must keep
            // that order.
            totalPoints = in.readInt();
            streak = in.readByte();
            scoreValue = in.readInt();
            purchaseTime = in.readLong();
            playerState.advance(in.readInt());
            playerState.tokens = in.readShort();
            playerState.deck = in.readBytes();
            // Saves below 7 carry neither the skin byte nor the unlock flags.
            if (numberOfLevels >= 7) {
                playerState.skin = in.readByte();
            }
            byte[] levelDataBuffer = in.readBytes();
            byte[] levelInfo = this.visited;
            // Only the overlapping part of the visit array is copied: extra saved bytes are
            // ignored and extra nodes stay unvisited.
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
                // Older saves that count as premium get flags 272, which includes bit 0x100
                // checked by canSelectCell.
                unlockedFlags = 272;
            }
            playerState.enabledMask = unlockedFlags;
        }
        // A save of 1 with a recorded purchase adds 300 coins and 3 tokens.
        if (numberOfLevels == 1 && purchaseTime > 0L) {
            scoreValue += 300;
            playerState.tokens += 3;
        }
        // All bits are set so onIdle reports every reward group once.
        pendingAchievements = -1;
        int length = this.visited.length;
        int visitedTotal = 0;
        for (int index = 0; index < length; index++) {
            if (this.visited[index] != 0) {
                visitedTotal++;
            }
        }
        // With no visits, cell 0 becomes the first visited node.
        if (visitedTotal == 0) {
            this.visited[0] = 1;
            this.visitedCount = 1;
        } else {
            // select the most recently visited node
            int latest = 0;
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
        boolean start = count == 1;
        firstRun = start;
        boolean finalOpen = count >= cells.length - 1 - 2;
        finalReached = finalOpen;
        if (start) {
            // A fresh game selects cell 1, and a game with finals open selects cell count + 1.
            selectedCell = 1;
        } else if (finalOpen) {
            selectedCell = count + 1;
        }
        updateInfoPanel();
        PlayerList reward = cells[selectedCell].reward;
        this.uiGroup.setFlag(4, allCellsVisited(reward));
        setupBoard();
        // The camera is first centred on the whole map, then moved to the selection if there is
        // one.
        cameraX = (mapWidth - cameraOffsetX) / 2;
        this.cameraY = (mapHeight - cameraOffsetY) / 2;
        updateCamera();
        if (selectedCell != -1) {
            centerOnSelected();
        }
        mode = 0;
        chooseBackground();
    }

    public final void updateInfoPanel() {
        Button[] allCells = cells;
        int index = selectedCell;
        Button cell = allCells[index];
        // Kind 1 nodes after index 0 always show one level above the player.
        if (index > 0 && cell.kind == 1) {
            cell.level = playerState.level + 1;
        }
        // create the information panel for this map node
        ColorSet panel = this.infoPanel;
        String nodeText = cell.name;
        String descriptionText = cell.description;
        int levelRequired = cell.level;
        int cost = cell.cost;
        // Descriptions over 30 characters widen the panel by 50 on large screens.
        boolean addDescriptionLine = descriptionText.length() > 30;
        panel.width = 400;
        panel.width = 400 + (GameLoader.largeScreen && addDescriptionLine ? 50 : 0);
        // The level icon steps every 10 levels: 0-9 uses 21, 10-19 uses 22, and 20 or more uses
        // 23.
        panel.levelIcon = SpriteItem.obtain(Math.min(2, levelRequired / 10) + 21);
        panel.title.layoutString(0, nodeText);
        int wrapWidth = panel.width - 24;
        String wrapped = panel.description.font.wrapText(wrapWidth, descriptionText);
        panel.description.layoutString(0, wrapped);
        // Flag bit 1 shows the cost and bit 2 the level, and render reads the same bits.
        panel.flags = 0;
        if (cost > 0) {
            panel.flags = 1;
            TextBuffer buffer = VoiceManager.reelCache;
            buffer.length = 0;
            buffer.appendInt(cost);
            panel.costText.layoutChars(buffer.chars, buffer.length, 0);
        }
        if (levelRequired > 0) {
            panel.flags |= 2;
            TextBuffer buffer = VoiceManager.reelCache;
            buffer.length = 0;
            buffer.appendInt(levelRequired);
            panel.levelText.layoutChars(buffer.chars, buffer.length, 0);
        }
        int titleHeight = panel.title.measureHeight() + 12 + 12;
        panel.height = panel.description.measureHeight() + titleHeight + 12;
        this.infoShown = true;
    }

    public final void showMessage(PlayerList message) {
        IntroSequence popup = rewardPopup;
        popup.message = message;
        popup.visible = true;
        popup.page = 0;
        popup.showPage(0);
        // The full-screen region 11 routes taps to the popup until it is removed.
        uiGroup.insert(11, 0, 0, screenWidth, screenHeight);
    }

    public final boolean reportAchievements(int playerEnergyRemaining) {
        SignInManager singleton = SignInManager.getInstance();
        if (singleton != null && singleton.connected && singleton.hasFeature(3)) {
            for (int i = 0; i < cells.length && playerEnergyRemaining != 0; i++) {
                PlayerList unitSet = cells[i].reward;
                if (unitSet != null) {
                    int name = unitSet.selected;
                    if (name != -1) {
                        int bit = 1 << name;
                        if ((playerEnergyRemaining & bit) != 0) {
                            int maxPower = 0;
                            int countOwned = 0;
                            for (int j = 0; j < cells.length; j++) {
                                if (cells[j].reward == unitSet) {
                                    maxPower++;
                                    if (visited[j] != 0) {
                                        countOwned++;
                                    }
                                }
                            }
                            // percent of this set already visited
                            int percent = countOwned * 100 / maxPower;
                            if (percent > 0) {
                                PageIndex pageIndex = ServiceData.achievements;
                                PageEntry achievement = null;
                                for (int entry = 0; entry < pageIndex.entries.length; entry++) {
                                    if (name == pageIndex.entries[entry].type) {
                                        achievement = pageIndex.entries[entry];
                                        break;
                                    }
                                }
                                if (achievement != null) {
                                    // never report down and never over 100%
                                    int progress = Math.min(percent * 100 / achievement.length, 100);
                                    if (progress > achievement.progress) {
                                        achievement.progress = progress;
                                        String achievementId = achievement.name;
                                        if (singleton.isSignedIn()) {
                                            o0.a_2 remote = singleton.achievementMap.get(achievementId);
                                            if (remote != null) {
                                                try {
                                                    // type 1 is an incremental achievement
                                                    if (remote.i() == 1) {
                                                        x.n_2.a_2 call = new x.n_2.a_2<>();
                                                        call.a = new ShortRecordTable(percent, achievementId);
                                                        call.d = 6609;
                                                        singleton.client.c(1, call.a());
                                                    } else if (progress == 100) {
                                                        x.n_2.a_2 call = new x.n_2.a_2<>();
                                                        call.a = new m.n_2(achievementId);
                                                        call.d = 6605;
                                                        singleton.client.c(1, call.a());
                                                    }
                                                } catch (Exception e) {
                                                    Platform.logException(e);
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
            // This returns true whenever the service is available, so onIdle clears all pending
            // bits even if some were not sent.
            return true;
        }
        return false;
    }

    public final void layoutUi() {
        // resize ui
        screenWidth = Game.width;
        screenHeight = Game.height;
        // grow the drag threshold with the screen density
        dragThreshold = (MathUtil.clamp(Game.dpi, 100, 250) - 100) * 4 / 150 + 4;
        hud.prepare();
        Bounds bounds = DisplayItem.bounds;
        // The HUD is right-aligned 30 pixels from the screen edge using the bounds filled by
        // prepare().
        int left = screenWidth - 30 - (bounds.right >> 16);
        int top = 0 - (bounds.top >> 16);
        Transform transform = this.hudTransform;
        transform.m02 = left << 16;
        transform.m12 = top << 16;
        hud.computeBounds(0, 2);
        // Shifting the sum of the bounds by 17 takes their midpoint and converts it from 16.16 to
        // pixels.
        coinsLabelX = (bounds.left + bounds.right >> 17) + left;
        coinsLabelY = (bounds.top + bounds.bottom >> 17) + top;
        hud.computeBounds(0, 3);
        coinIconX = left + (bounds.left + bounds.right >> 17);
        coinIconY = top + (bounds.top + bounds.bottom >> 17);
        background.layout();
        rewardPopup.layout();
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
        // On screens narrower than 1100 the shop icon moves 40 pixels left.
        if (fullWidth < 1100) {
            centerX -= 40;
            shopIconX = centerX;
        }
        int shopLeft = shopIconX - shopWidth / 2;
        uiGroup.update(8, shopLeft, 0, shopWidth, shopHeight);
        Transform hudPosition = this.hudTransform;
        int x = hudPosition.m02;
        int y = hudPosition.m12;
        hud.computeBounds(0, 3);
        // Each computeBounds call fills DisplayItem.bounds, which the following addButton reads,
        // so the pairs must stay together and in order.
        addButton(2, x, y, 0);
        hud.computeBounds(0, 1);
        addButton(9, x, y, 20);
        hud.computeBounds(0, 2);
        addButton(10, x, y, 0);
        Drawable bar = SpriteItem.obtain(70);
        int barWidth = 50 + bar.width;
        int barHeight = bar.height + 20;
        uiGroup.update(5, 0, 0, barWidth, barHeight);
        Drawable badge = SpriteItem.obtain(1);
        uiGroup.update(6, barWidth, 0, badge.width, barHeight);
        // Camera limits depend on the screen size, so they are recomputed here.
        updateScale();
    }

    public final void chooseBackground() {
        DisplayItem[] items = DisplayItem.displayPool;
        actionButton = items[176];
        if (canAct) {
            actionButton = items[177];
        }
    }

    public final void updateLevelText() {
        TimedCounter player = playerState;
        int level = player.level;
        int b = player.levelStartXp;
        int n = player.nextLevelXp;
        int stepPts = MathUtil.clamp(player.xp, b, n);
        // The labels are relaid out only when the clamped XP changes.
        if (shownXp == stepPts) {
            return;
        }
        shownXp = stepPts;
        int baseWidth = SpriteItem.obtain(70).width - 24;
        int gained = stepPts - b;
        int needed = n - b;
        // The bar fill is 12 pixels plus the level's fraction of the bar width minus 24.
        xpBarWidth = baseWidth * gained / needed + 12;
        TextBuffer buffer = VoiceManager.reelCache;
        buffer.length = 0;
        if (player.level > 0) {
            buffer.appendText(Base.NLS("LEVEL"));
            buffer.appendChar(' ');
            buffer.appendInt(player.level);
        }
        levelLabel.layoutChars(buffer.chars, buffer.length, 0);
        buffer.length = 0;
        // At level 30 the XP text is left empty.
        if (level < 30) {
            buffer.appendInt(gained);
            buffer.append("/");
            buffer.appendInt(needed);
            buffer.appendChar(' ');
            buffer.appendText(Base.NLS("XP"));
        }
        xpLabel.layoutChars(buffer.chars, buffer.length, 0);
    }

    public final void updateCamera() {
        // The view maps a world point to (world - camera) * zoom in 16.16.
        int cameraX = FixedMath.mul(0 - this.cameraX, zoom);
        int cameraY = FixedMath.mul(0 - this.cameraY, zoom);
        Transform viewTransform = this.viewport;
        int scale = viewTransform.m00 = zoom;
        viewTransform.m01 = 0;
        viewTransform.m10 = 0;
        viewTransform.m11 = scale;
        viewTransform.m02 = cameraX;
        viewTransform.m12 = cameraY;
    }

    @Override
    public final void onAttach(DataReader in) {
        instance = this;
        // The data index must be read before the level entry.
        int levelDataIndex = in.readIndex();
        CloudConfig config = this.background;
        config.scale = 16384;
        config.dataIndex = levelDataIndex;
        levelData = (GroupData) in.readEntryDirect();
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        // Events 4 and 5 from the purchase service carry an array of purchase results.
        if (source instanceof PurchaseService && (event == 4 || event == 5)) {
            PurchaseResult[] results = (PurchaseResult[]) data;
            int changed = 0;
            for (int index = 0; index < results.length; index++) {
                PurchaseResult result = results[index];
                int handled = 1;
                // Only results with status 0 are applied, and any other status counts as
                // unhandled.
                if (result.status == 0) {
                    Product product = Product.forId(result.productId);
                    if (product != null) {
                        int upgrade = upgradeAction.indexOf(product.id);
                        int extraBit = 6;
                        if (upgrade != -1) {
                            int flags = unlockedFlags;
                            int bit = 1 << upgrade;
                            // An upgrade already owned is not handled again and does not trigger a
                            // save.
                            if ((bit & flags) == 0) {
                                int messageId;
                                if (upgrade != 7) {
                                    if (upgrade != 8) {
                                        messageId = -1;
                                    } else {
                                        messageId = 220;
                                    }
                                    // Upgrade 7 also sets bit 6, and every other upgrade sets bit
                                    // 4.
                                    extraBit = 4;
                                } else {
                                    messageId = 221;
                                }
                                int newFlags = unlockedFlags = flags | bit | 1 << extraBit;
                                TimedCounter player = playerState;
                                player.enabledMask = newFlags;
                                // A player with no skin gets skin 3 after upgrade 7 and skin 1
                                // otherwise.
                                if (player.skin == 0) {
                                    extraBit -= 4;
                                    player.skin = extraBit + 1;
                                }
                                if (messageId != -1) {
                                    showMessage((PlayerList) PooledObject.freePool[messageId]);
                                }
                            } else {
                                handled = 0;
                            }
                        } else {
                            int pack = buyAction.indexOf(product.id);
                            if (pack != -1) {
                                // Pack 1 gives 100 coins and 2 tokens, pack 2 gives 300 and 5,
                                // pack 3 gives 600 and 10, and any other pack gives nothing.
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
                                showMessage((PlayerList) PooledObject.freePool[217]);
                                playerState.tokens += tokens;
                                uiGroup.setFlag(6, true);
                                // Setting purchaseTime makes hasProgress and isPremium true,
                                // because both test a value above 1.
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
            // The game saves and relays out the balance only if some result was applied.
            if (changed != 0) {
                GameLoader.instance2.save();
                TextBuffer buffer = VoiceManager.reelCache;
                buffer.length = 0;
                buffer.appendInt(scoreValue);
                balanceLabel.layoutChars(buffer.chars, buffer.length, 0);
            }
        }
    }

    @Override
    public final void render() {
        background.draw();
        Drawable map = mapImage;
        map.color = 16777215;
        map.drawTransformed(mapTransform);
        // Node markers are drawn at half scale times the zoom.
        int markerScale = FixedMath.mul(32768, zoom);
        openBatch.draw(viewport);
        visitedBatch.draw(viewport);
        int cellIndex = selectedCell;
        if (cellIndex != -1) {
            // pulsing cursor on the selected node
            int worldX = cellX[cellIndex];
            int worldY = cellY[cellIndex];
            int screenX = FixedMath.mul(worldX - cameraX, zoom);
            int screenY = FixedMath.mul(worldY - cameraY, zoom);
            Transform marker = this.markerTransform;
            marker.m02 = screenX;
            marker.m12 = screenY;
            CurveSampler curve = selectionCurve;
            // The cursor pulses by sampling the selection curve on a frame loop.
            int step = frame % curve.frameCount;
            int[] values = CurveSampler.values;
            curve.sample(step, values);
            int scale = FixedMath.mul(markerScale, values[0]);
            Transform pulse = this.markerTransform;
            pulse.m00 = scale;
            pulse.m01 = 0;
            pulse.m10 = 0;
            pulse.m11 = scale;
            cursorItem.drawPart(2, pulse);
        }
        int labelCount = labels.length;
        for (int index = 0; index < labelCount; index++) {
            SceneNode position = labels[index].position;
            int screenX = FixedMath.mul(position.x - cameraX, zoom);
            int screenY = FixedMath.mul(position.y - cameraY, zoom);
            int labelScale = FixedMath.mul(32768, zoom);
            Transform transform = this.markerTransform;
            transform.m00 = labelScale;
            transform.m01 = 0;
            transform.m10 = 0;
            transform.m11 = labelScale;
            transform.m02 = 0;
            transform.m12 = 0;
            int y = FixedMath.mul(20, zoom) + (screenY >> 16);
            labelTexts[index].draw(screenX >> 16, y, 20);
        }
        hud.drawPart(0, hudTransform);
        // HUD part 1 is drawn only while the balance is under 200.
        if (scoreValue < 200) {
            hud.drawPart(1, hudTransform);
        }
        DisplayItem button = actionButton;
        short frames = button.frameCount;
        int buttonFrame = Game.ticks % (frames + 1);
        Transform buttonTransform = VoiceManager.tmpTransform;
        int iconX = coinIconX << 16;
        int iconY = coinIconY << 16;
        buttonTransform.m02 = iconX;
        buttonTransform.m12 = iconY;
        button.drawFrame(buttonFrame, buttonTransform);
        balanceLabel.draw(coinsLabelX, coinsLabelY, 48);
        // experience bar
        Drawable bar = SpriteItem.obtain(70);
        SpriteItem fill = SpriteItem.obtain(71);
        int barWidth = bar.width;
        int barHeight = bar.height;
        float barY = 10;
        bar.draw(25, barY, 0);
        int fillWidth = xpBarWidth;
        if (fillWidth > 0) {
            fill.drawClipped(fillWidth, barHeight, 25, 10);
        }
        Drawable xpText = xpLabel;
        float textX = barWidth / 2 + 25;
        xpText.draw(textX, barHeight / 2 + 12, 48);
        Drawable levelText = levelLabel;
        barHeight += 12;
        levelText.draw(textX, barHeight, 20);
        if (hasProgress()) {
            Drawable badge = SpriteItem.obtain(playerState.tokens > 0 ? 1 : 2);
            int badgeX = bar.width + 25;
            badge.color = -1;
            float badgeLeft = badgeX;
            badge.draw(badgeLeft, barY, 5);
            // blink while rewards are waiting
            if ((Game.ticks & 0x10) != 0 && playerState.tokens > 0) {
                badge.color = 16777215;
                badge.draw(badgeLeft, barY, 5);
            }
        }
        if (infoShown) {
            int screenX = FixedMath.mul(cellX[selectedCell] - cameraX, zoom) >> 16;
            int screenY = FixedMath.mul(cellY[selectedCell] - cameraY, zoom) >> 16;
            // The info panel sits 20 pixels times the zoom to the right of the node and is centred
            // vertically on it.
            int left = FixedMath.mul(20, zoom) + screenX;
            ColorSet panel = this.infoPanel;
            int panelHeight = panel.height;
            int top = screenY - panelHeight / 2;
            GlPrimitives.fillRect(-872415232, left, top, panel.width, panelHeight);
            int textTop = top + 12;
            int iconCenterY = panel.title.measureHeight() / 2 + textTop - 2;
            Drawable title = panel.title;
            float titleY = textTop;
            title.draw(left + 6, titleY, 5);
            int lineY = panel.title.measureHeight() + textTop + 2;
            int lineColor = panel.title.getColor();
            float line = lineY;
            GlPrimitives.drawLine(lineColor, left + 1, line, panel.width + left - 1, line);
            int right = panel.width + left - 12;
            if ((panel.flags & 1) != 0) {
                Drawable coin = SpriteItem.obtain(20);
                panel.costText.draw(right, titleY, 6);
                int coinX = right - panel.costText.measureWidth();
                coin.draw(coinX, iconCenterY, 34);
                // The cost and level icons are laid out right to left from the panel's right edge.
                right = coinX - coin.width;
            }
            if ((panel.flags & 2) != 0) {
                panel.levelText.draw(right, titleY, 6);
                int levelX = right - panel.levelText.measureWidth();
                panel.levelIcon.draw(levelX, iconCenterY, 34);
            }
            left += 12;
            int descriptionY = panel.title.measureHeight() + textTop + 12;
            panel.description.draw(left, descriptionY, 5);
        }
        SpriteItem.obtain(50).draw(shopIconX, 0.0F, 20);
        exitIcon.draw(20.0F, screenHeight - 20, 9);
        (zoom < 163840 ? zoomInIcon : zoomOutIcon).draw(screenWidth - 20, screenHeight - 20, 10);
        if (uiGroup.isFlagSet(4)) {
            rewardIcon.draw(screenWidth / 2, screenHeight - 20, 24);
        }
        if (mode == 5) {
            if (actionStep == 1) {
                resultPanel.draw();
            } else {
                levelUpPanel.draw();
            }
        }
        IntroSequence popup = rewardPopup;
        if (popup.visible) {
            popup.draw();
        }
    }

    @Override
    public final void onTouch(final int x, final int y) {
        int buttonId = uiGroup.getValueAt(x, y);
        int pressedButton = this.touchedButton;
        this.touchedButton = 0;
        // A release over the same button that was pressed triggers it.
        if (buttonId == pressedButton) {
            // released on the button that was pressed
            handleAction(buttonId);
            return;
        }
        int currentMode = mode;
        if (currentMode != 2) {
            if (currentMode == 3) {
                int now = Game.ticks;
                int sinceLastTap = now - lastTapFrame;
                lastTapFrame = now;
                // Taps at least 10 ticks apart select a node, and a quicker second tap zooms
                // instead.
                if (sinceLastTap >= 10) {
                    mode = 0;
                    // find the nearest visible node within reach of the finger
                    int touchRadius = FixedMath.mul(40, zoom);
                    int maxDistance = touchRadius * touchRadius;
                    int count = cells.length;
                    int minDistance = Integer.MAX_VALUE;
                    int minCell = -1;
                    for (int cell = 0; cell < count; cell++) {
                        int left = FixedMath.mul(cellX[cell] - cameraX, zoom) >> 16;
                        int top = FixedMath.mul(cellY[cell] - this.cameraY, zoom) >> 16;
                        int width = screenWidth;
                        int height = screenHeight;
                        // Nodes off screen or without a sprite cannot be picked.
                        boolean onScreen = !(left < 0 || left >= width + 0 || top < 0 || top >= height + 0);
                        if (onScreen && cells[cell].spriteIndex != -1) {
                            int distanceX = left - x;
                            int distanceY = top - y;
                            int distanceCursor = distanceY * distanceY + distanceX * distanceX;
                            if (distanceCursor <= maxDistance && distanceCursor < minDistance) {
                                minCell = cell;
                                minDistance = distanceCursor;
                            }
                        }
                    }
                    // A tap on empty map clears the selection and hides the panel and reward icon.
                    if (minCell == -1) {
                        selectedCell = -1;
                        infoShown = false;
                        canAct = false;
                        uiGroup.setFlag(4, false);
                        chooseBackground();
                        return;
                    }
                    VoiceManager.playNext();
                    selectedCell = minCell;
                    canAct = canSelectCell();
                    updateInfoPanel();
                    chooseBackground();
                    PlayerList rewardList = cells[selectedCell].reward;
                    uiGroup.setFlag(4, rewardList != null && allCellsVisited(rewardList));
                    return;
                }
                // a second quick tap zooms
                startScroll(x, y);
            }
        } else {
            // finish panning
            mode = 0;
            // A fling is kept only if the last move came within 2 frames of the release.
            if (frame - touchedFrame < 2) {
                velocityX = toFixed(deltaX);
                velocityY = toFixed(deltaY);
            }
        }
    }

    @Override
    public final void onFocus() {
        uiGroup.setFlag(6, hasProgress());
        updateLevelText();
        TextBuffer buffer = VoiceManager.reelCache;
        buffer.length = 0;
        buffer.appendInt(scoreValue);
        balanceLabel.layoutChars(buffer.chars, buffer.length, 0);
        canAct = canSelectCell();
        chooseBackground();
        PooledObject message;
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
        showMessage((PlayerList) message);
    }

    /**
     * Returns the table entry at the index, clamped to the table's range.
     */
    public static int lookupValue(int index, int[] values) {
        // Out-of-range indexes use the first or last entry.
        return values[MathUtil.clamp(index, 0, values.length - 1)];
    }

    /**
     * Computes the distance between two touch points
     * <ul><li><tt>distance = sqrt(dX*dX + dY*dY)</tt></li>
     * <li>dX = x1 - x2</li>
     * <li>dY = y1 - y2</li></ul>
     * using a bitwise integer square root.
     */
    public static int computeDistance(final int[] x, final int[] y) {
        int scaleX = Game.scaleX;
        int scaleY = Game.scaleY;
        int result = 0;
        // convert pixel dimensions into actual dimensions
        int dX = (x[0] - x[1]) * scaleX >> 16;
        int dY = (y[0] - y[1]) * scaleY >> 16;
        int pixelDistance = dY * dY + dX * dX;
        if (pixelDistance > 0) {
            int shift = 15;
            int bit = 32768;
            while (true) {
                // This is a digit-by-digit integer square root over 16 result bits: each step
                // tests (2 * result + bit) << shift, which equals 2 * result * bit + bit * bit. A
                // move of 3 and 4 gives 5.
                int limit = result + result + bit << shift;
                if (pixelDistance >= limit) {
                    result += bit;
                    pixelDistance -= limit;
                }
                bit >>= 1;
                if (shift == 0) {
                    return result;
                }
                shift--;
            }
        }
        return result;
    }

    public final void addButton(int buttonType, int x, int y, int padRadius) {
        Bounds bounds = DisplayItem.bounds;
        int l = bounds.left;
        int t = bounds.top;
        int w = bounds.right - l >> 16;
        int h = bounds.bottom - t >> 16;
        int pad = padRadius * 2;
        uiGroup.put(buttonType, (x + l >> 16) - padRadius, (y + t >> 16) - padRadius, w + pad, h + pad);
    }

    public final boolean hasProgress() {
        TimedCounter player = playerState;
        // Any level, any token or a recorded purchase counts as progress.
        return player.level > 0 || player.tokens > 0 || purchaseTime > 1L;
    }

    public final boolean isPremium() {
        return unlockedFlags != 0 || purchaseTime > 1L;
    }

    public final boolean allCellsVisited(PlayerList unitSet) {
        if (unitSet == null) {
            return false;
        }
        for (int j = 0; j < cells.length; j++) {
            if (cells[j].reward == unitSet && visited[j] == 0) {
                // not visited
                return false;
            }
        }
        return true;
    }

    public final void restart() {
        if (this.playerState == null) {
            // Without player state there is nothing to reset, so a new game is loaded.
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
        centerOnSelected();
        // reset player
        this.playerState.reset();
        // The board is rebuilt after the player reset so node colours use the reset level.
        setupBoard();
        firstRun = true;
        mode = 0;
        uiGroup.setFlag(4, false);
        uiGroup.setFlag(6, hasProgress());
    }

    public final void centerOnSelected() {
        this.cameraX = MathUtil.clamp(cellX[selectedCell] - cameraOffsetX / 2, minCameraX, maxCameraX);
        this.cameraY = MathUtil.clamp(cellY[selectedCell] - cameraOffsetY / 2, minCameraY, maxCameraY);
        this.updateCamera();
    }

    /** Converts a screen distance in fixed point to map units at the current zoom. */
    public final int toFixed(int value) {
        // At zoom 2.0, 100 pixels are 50 map units.
        return FixedMath.div(value, zoom);
    }

    public final void updateScale() {
        // visible region in map units
        cameraOffsetX = toFixed(screenWidth << 16);
        cameraOffsetY = toFixed(screenHeight << 16);
        // The margins are 256 pixels (16777216) and 300 pixels (19660800) converted to map units:
        // 64 pixels on the left, 256 above, 128 below and 300 past the right edge.
        int margin = toFixed(16777216);
        int quarterMargin = margin / 4;
        int extraWidth = toFixed(19660800);
        int halfMargin = margin / 2;
        this.minCameraX = 0 - quarterMargin;
        this.minCameraY = 0 - margin;
        // The maximum is at least 0 so a map smaller than the screen still has a valid range.
        this.maxCameraX = Math.max(0, mapWidth + extraWidth - cameraOffsetX);
        this.maxCameraY = Math.max(0, mapHeight + halfMargin - cameraOffsetY);
    }

    public final void setZoom(int newZoom, int anchorX, int anchorY, int worldX, int worldY) {
        zoom = newZoom;
        // Limits depend on the zoom, so they are updated before the camera is clamped.
        updateScale();
        int offsetX = toFixed(anchorX);
        int offsetY = toFixed(anchorY);
        // The camera is placed so that worldX,worldY stays under the screen anchor: camera = world
        // - anchor / zoom.
        cameraX = MathUtil.clamp(worldX - offsetX, minCameraX, maxCameraX);
        cameraY = MathUtil.clamp(worldY - offsetY, minCameraY, maxCameraY);
        updateCamera();
    }

    @Override
    public final void onIdle() {
        int pending = this.pendingAchievements;
        // Pending bits are kept until reportAchievements succeeds.
        if (pending != 0 && reportAchievements(pending)) {
            this.pendingAchievements = 0;
        }
    }

    @Override
    public final void onHide() {
    }

    @Override
    public final void onKey(int key) {
        // Key 13 triggers the current default: the next popup page, the next result step, or
        // starting the battle when idle.
        if (key == 13) {
            int action;
            if (rewardPopup.visible) {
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
    public final void onResize(final int x, final int y) {
        // Moves are ignored while a button is held.
        if (touchedButton != 0) {
            return;
        }
        int moveX = x - touchX;
        int moveY = y - touchY;
        // track this frame
        touchedFrame = frame;
        // 21845 is about 1/3 in 16.16, so the fling speed is a third of the last move per frame. A
        // 30-pixel move gives 10.0.
        deltaX = moveX * 21845;
        deltaY = moveY * 21845;
        int currentMode = mode;
        if (currentMode != 2) {
            // Only horizontal movement past dragThreshold turns a press into a drag.
            if (currentMode == 3 && Math.abs(moveX) > dragThreshold) {
                // start dragging
                mode = 2;
            }
        } else {
            // scrolling the map
            touchX = x;
            touchY = y;
            cameraX = MathUtil.clamp(cameraX - toFixed(moveX << 16), minCameraX, maxCameraX);
            cameraY = MathUtil.clamp(cameraY - toFixed(moveY << 16), minCameraY, maxCameraY);
            this.updateCamera();
        }
    }

    @Override
    public final void onScroll(final int x, final int y) {
        int buttonType = uiGroup.getValueAt(x, y);
        if (buttonType != -1) {
            // The pressed button is recorded so the release in onTouch can match it.
            touchedButton = buttonType;
            return;
        }
        if (mode != 0) {
            return;
        }
        // Mode 3 marks a press on the map that may still become a tap or a drag, and any inertia
        // is stopped.
        mode = 3;
        velocityX = 0;
        velocityY = 0;
        touchX = x;
        touchY = y;
        deltaX = 0;
        deltaY = 0;
    }

    @Override
    public final void onPresent(int sx, int sy) {
        // The game is updated before the layout reads the screen size.
        Game.instance.update();
        layoutUi();
    }
}
