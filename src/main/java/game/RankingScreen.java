/*
 * Shows the player's multiplayer profile (level, xp bar, rating and win/loss stats), runs
 * rating-based matchmaking, trades profiles with a matched peer, and applies round results and
 * in-app purchase rewards. Rectangles in touchAreas carry action ids, and the pointer and key
 * handlers pass those ids to dispatchAction; overlays are inserted at the front of the table so
 * they take taps first. Control runs from initialize (restore saved fields) to onShow and
 * refreshProfile (cloud login). Action 2 then starts the search, handleEvent receives the matched
 * peer, both sides exchange profile messages, and the host sends the round setup that makes
 * startMatch switch to the battle screen. startMatch charges a loss in advance, applyRoundResult
 * refunds it and applies the real delta, and onUpdate drains the earned xp into the bar.
 */
package game;

import app.iap.PurchaseRecord;
import app.cloud.AppBase;
import app.cloud.CloudClient;
import app.cloud.ScoreQueryScreen;
import app.codec.CodecUtil;
import app.geometry.FixedAffine2;
import app.geometry.FixedBox;
import graphics.DisplayItem;
import app.games.service.ShortRecordTable;
import mojo.Activity;
import mojo.Base;
import mojo.Drawable;
import mojo.EventDispatcher;
import mojo.Game;
import mojo.GlPrimitives;
import mojo.Platform;
import mojo.PooledObject;
import mojo.SpriteItem;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import app.net.ByteStream;
import app.net.PeerSession;
import app.net.SessionConfig;
import app.net.Transport;
import util.ByteArrayUtil;
import app.text.layout.TextBuilder;
import app.text.layout.TextMetrics;
import crypto.RsaPublicKey;
import app.core.DataBuffer;
import app.core.IntBuffer;
import app.core.StringUtils;

public final class RankingScreen extends Activity {

    /**
     * Shared instance; refreshProfile reads INSTANCE.ownedMask rather than the field of the object
     * it runs on.
     */
    public static RankingScreen INSTANCE = new RankingScreen();

    /**
     * state moves from STATE_INVITE (profile not yet shown) to STATE_CONNECT in refreshProfile, to
     * STATE_ENDROUND after a settled round, and back to STATE_CONNECT once the result phases are
     * tapped through; onDraw draws the stats panel for any state above STATE_INVITE.
     */
    private static final int STATE_INVITE = 0;
    private static final int STATE_CONNECT = 1;
    private static final int STATE_ENDROUND = 2;

    public int losses;
    public int gamesPlayed;
    public int winStreak;
    /**
     * Zero means nothing was ever bought; it decides the first-purchase dialog and whether the
     * reward icon is drawn.
     */
    public long lastPurchaseTime;
    public int purchaseCount;
    /**
     * One bit per product index in itemMenu, set when a purchase is confirmed in handleEvent.
     */
    public int ownedMask;
    /**
     * Pixel width of the filled part of the xp bar, computed in updateXpBar and used as the clip
     * width in onDraw.
     */
    public int xpBarFill;
    public TextBuilder levelLabel;
    public TextBuilder xpLabel;
    /**
     * Starts at -1 in initialize so the first updateXpBar call always lays out the labels.
     */
    public int lastXpValue;
    public BattleUnit leftCard;
    public BattleUnit rightCard;
    /**
     * Inside STATE_ENDROUND, 1 shows the rating panel and 2 the level-up panel; advancing to 3
     * returns to STATE_CONNECT.
     */
    public int phase;
    /**
     * Xp earned in the last round and not yet added to playerRecord; onUpdate drains it outside
     * STATE_ENDROUND, and action 2 refuses to search while it is nonzero.
     */
    public int pendingXp;
    public ResultPanel ratingPanel;
    public LevelUpPanel levelUpPanel;
    public MessagePopup dialog;
    public ShopScreen shop;
    public PurchaseScreen itemMenu;
    public boolean pendingDialog;
    public Transport matchmaker;
    public PeerSession session;
    public SessionConfig searchParams;
    public MatchSeed syncState;
    public TimedCounter playerRecord;
    public TimedCounter opponentRecord;
    /**
     * Opponent's unmasked rating from their profile message, compared with our own in
     * applyRoundResult.
     */
    public int lastRating;
    public boolean showingStatus;
    public TextBuilder statusLabel;
    public ScoreQueryScreen rankingList;
    public int screenWidth;
    public int screenHeight;
    public int state;
    public SpriteItem background;
    /**
     * Id of the area under the last press; a release only fires if it lands in the same area.
     */
    public int touchIndex;
    public LevelData levelData;
    public TimelinePlayer animator;
    public SpriteItem backdrop;
    /**
     * mapX and mapY are 16.16 fixed-point translations used to draw the world item.
     */
    public int mapX;
    public int mapY;
    public DisplayItem world;
    /**
     * Top-left corner of the 380-pixel-wide stats panel, centred on the screen in layout.
     */
    public int offsetX;
    public int offsetY;
    public StatsPanel header;
    // kept XOR-masked with 0x98BADCFE while in memory
    public int ratingValue;
    /**
     * minRating and maxRating are stored unmasked.
     */
    public int minRating;
    public int maxRating;
    public int wins;
    /**
     * Maps action ids to screen rectangles and flags; the id that getValueAt returns is the action
     * handed to dispatchAction.
     */
    public final ShortRecordTable touchAreas = new ShortRecordTable(16);
    public FixedAffine2 transform = new FixedAffine2();

    /**
     * Builds the text in the shared VoiceManager.reelCache buffer, resetting its length first, so
     * the result must be taken before anything else writes to that buffer. The level line is
     * skipped when level is 0 or below. The win/loss block is skipped when no games were played,
     * which also keeps the ratio from dividing by zero.
     */
    public static String buildStatsText(int level, int rating, int wins, int losses) {
        IntBuffer b = VoiceManager.reelCache;
        b.length = 0;

        if (level > 0) {
            b.append(Base.NLS("Level")); b.append(": "); b.appendInt(level); b.appendChar('\n');
        }

        b.append(Base.NLS("Rating")); b.append(": "); b.appendInt(rating); b.appendChar('\n');
        b.appendChar('\n');

        int total = wins + losses;

        if (total > 0) {
            b.append(Base.NLS("Wins")); b.append(": "); b.appendInt(wins); b.appendChar('\n');
            b.append(Base.NLS("Losses")); b.append(": "); b.appendInt(losses); b.appendChar('\n');

            // Integer percentage, truncated: 3 wins and 1 loss give 300 / 4 = 75, and 2 wins of 3
            // give 66.
            int ratio = wins * 100 / total;
            b.append(Base.NLS("Win/Loss Ratio")); b.append(": "); b.appendInt(ratio); b.appendChar('%'); b.appendChar('\n');
            b.appendChar('\n');
        }

        return b.toString();
    }

    /**
     * Single entry point for taps and the Enter key; the ids match the touchAreas ids, and ids
     * with no case (such as 4) do nothing.
     */
    public final void dispatchAction(int opCode) {
        switch (opCode) {
            case 1:
                dispatchBack();
                return;

            case 2: {
                // A new search cannot start while xp from the previous round is still being fed
                // into the bar.
                if (pendingXp != 0) {
                    return;
                }
                VoiceManager.playNext();
                String errorMsg;

                if (!Platform.isNetworkConnected()) {
                    errorMsg = "Connection Failed";
                } else {
                    // Leaving the labelled block with break falls through to the "Networking is
                    // not available" message; the matchmaker, search config and sync state are
                    // created once on first use and then reused.
                    connect: {
                        if (matchmaker == null) {
                            if ((matchmaker = Platform.getStorage("global")) == null) {
                                break connect;
                            }
                            searchParams = new SessionConfig();
                            syncState = new MatchSeed();
                        }
                        // A matchmaker that exists but is not open gets the same message as a
                        // missing one.
                        if (matchmaker.isOpen()) {
                            startMatchSearch();
                            return;
                        }
                    }
                    errorMsg = "Networking is not available";
                }

                // showStatus also registers full-screen area 10, so the next tap dismisses the
                // message.
                showStatus(Base.NLS(errorMsg));
                return;
            }

            case 6:
                VoiceManager.playNext();
                GameLoader.instance2.attachScreen(shop);
                return;

            case 7: {
                VoiceManager.playNext();
                // Action 7 steps through the result phases. Example: phase 1 with enough xp to
                // level up gives next 2, which shows the level-up panel; the next tap gives 3,
                // which returns to STATE_CONNECT and removes area 7. When the level-up panel does
                // not apply, phase is forced to 2 so the same tap lands on 3.
                TimedCounter record = playerRecord;
                int xp = pendingXp;
                // no level-up panel when at the top level or the pending xp does not reach the next level
                if (record.level == 30 || record.elapsed + xp < record.upper) {
                    phase = 2;
                }

                int next = phase + 1;
                phase = next;
                if (next != 2) {
                    if (next != 3) {
                        return;
                    }
                    state = STATE_CONNECT;
                    phase = 0;
                    touchAreas.remove(7);
                    return;
                }

                VoiceManager.play(179);
                // pendingDrain counts unclaimed rewards; area 6 is enabled and onDraw blinks the
                // icon while the count is above zero.
                playerRecord.pendingDrain++;
                touchAreas.setFlag(6, true);
                GameLoader.instance2.unsavedChanges = true;
                // The reward texts come from a fixed entry in the object pool.
                ModifierSet reward = (ModifierSet) PooledObject.freePool[101];
                levelUpPanel.showLevel(reward.category, reward.title, reward.description);
                return;
            }

            case 8: {
                VoiceManager.playNext();
                PurchaseScreen menu = itemMenu;
                // The bonus grows with purchaseCount and is capped at 10: purchaseCount 3 gives 4,
                // and 12 gives 10. The rows are rewritten only when the bonus changed.
                int bonus = Math.min(purchaseCount + 1, 10);
                if (menu.rowCount != bonus) {
                    menu.rowCount = bonus;
                    String text = String.valueOf(bonus);
                    ProductButton[] items = menu.products;
                    for (int i = 0; i < items.length; i++) {
                        ProductButton item = items[i];
                        // Each description is the product's displayText with "$1" replaced; it is
                        // marked dirty only if it differs, so unchanged labels are not laid out
                        // again.
                        String label = StringUtils.replace(item.displayText, "$1", text);
                        if (!Platform.equalsSafe(label, item.descriptionText)) {
                            item.descriptionText = label;
                            item.descriptionDirty = true;
                        }
                    }
                }
                GameLoader.instance2.attachScreen(itemMenu);
                return;
            }

            case 9:
                VoiceManager.playNext();
                // When advance reports no further step, the dialog's full-screen area 9 is removed
                // so taps reach the areas underneath.
                if (!dialog.advance()) {
                    touchAreas.remove(9);
                }
                return;

            case 10: {
                // tapping the status overlay cancels the current operation
                showingStatus = false;
                touchAreas.remove(10);
                // Before the profile is shown there is no search to cancel, so cancelling leaves
                // the screen.
                if (state == STATE_INVITE) {
                    dispatchBack();
                    return;
                }
                VoiceManager.playNext();
                Transport mm = matchmaker;
                // Otherwise the transport is torn down only when a search can be cancelled through
                // it.
                if (mm == null || !mm.canSend()) {
                    return;
                }
                matchmaker.destroyTransport();
                return;
            }

            case 11:
                VoiceManager.playNext();
                GameLoader.instance2.attachScreen(rankingList);
                return;

            case 12:
            // Areas 12 and 13 are the two cards; either one steps the player's style, and on
            // success both cards take the frames for the new stepIndex from GameTables.
            case 13: {
                if (!playerRecord.nextStep()) {
                    return;
                }
                VoiceManager.playNext();
                GameLoader.instance2.unsavedChanges = true;
                int style = playerRecord.stepIndex;
                leftCard.copyFrom(GameTables.frameIndexC[style]);
                rightCard.copyFrom(GameTables.frameIndexD[style]);
                return;
            }

            default:
                return;
        }
    }

    /**
     * Needs an open cloud client. If it is closed, the method reports no network, or registers as
     * a listener and opens the client; handleEvent calls this method again on the client's event
     * 2. Once the client is open it fills the header panel from playerRecord and the counters.
     */
    public final void refreshProfile() {
        CloudClient client = CloudClient.instance;
        if (!client.isOpen()) {
            if (!Platform.isNetworkConnected()) {
                showStatus(Base.NLS("Connection Failed"));
                return;
            }
            client.addListener(this);
            showStatus(Base.NLS("Connecting..."));
            client.open();
            return;
        }

        String userName = client.userName;
        // The premium result becomes baseline, the low bit of the flags byte sent to a peer.
        boolean premium =
                GameScreen2.instance.isPremium() ||
                INSTANCE.ownedMask != 0 ||
                (GameLoader.flags & 4) != 0;

        TimedCounter record = playerRecord;
        record.title = userName;
        record.baseline = premium ? 1 : 0;

        StatsPanel panel = header;
        int lvl = record.level;
        int rating = ratingValue ^ 0x98BADCFE;

        // Title sprite by level tens, capped: levels 0 to 9 use sprite 21, 10 to 19 use 22, and 20
        // or more use 23 (level 30 gives 3, capped to 2).
        panel.title = SpriteItem.obtain(Math.min(2, lvl / 10) + 21);
        panel.highlightPaint.layoutString(0, userName);
        // Here dirty means the level number is shown; onDraw draws warningPaint and the title only
        // when it is set.
        panel.dirty = lvl > 0;
        if (panel.dirty) {
            IntBuffer b = VoiceManager.reelCache;
            b.length = 0;
            b.appendInt(lvl);
            panel.warningPaint.layoutChars(b.chars, b.length, 0);
        }

        // Rows in order: total games, wins, losses, gamesPlayed (the counter charged in
        // startMatch), win streak, and highest rating.
        int games = wins + losses;
        panel.rows[0].encodeInt(games);
        panel.rows[1].encodeInt(wins);
        panel.rows[2].encodeInt(losses);
        panel.rows[3].encodeInt(gamesPlayed);
        panel.rows[4].encodeInt(winStreak);
        panel.rows[5].encodeInt(maxRating);
        panel.ratingRow.encodeInt(rating);

        // Area 11, the whole header panel, opens the ranking list.
        touchAreas.put(11, offsetX, offsetY, 380, header.panelHeight);

        // Only the first successful refresh leaves STATE_INVITE, and that is when a dialog queued
        // through pendingDialog is shown.
        if (state == STATE_INVITE) {
            state = STATE_CONNECT;
            if (pendingDialog) {
                pendingDialog = false;
                showDialog((Message) PooledObject.freePool[208]);
            }
        }
    }

    /**
     * Unless disconnected is set, it undoes the charge from startMatch; with disconnected set, the
     * extra game and the -40 stay. With quit set, only that refund happens: there is no rating
     * change, no counter change and no xp, and the screen returns to STATE_CONNECT.
     */
    public final void applyRoundResult(int winner, boolean surrendered, boolean disconnected, boolean quit) {
        // undo the game and rating charged when the round started
        if (!disconnected) {
            gamesPlayed--;
            ratingValue = (ratingValue ^ 0x98BADCFE) + 40 ^ 0x98BADCFE;
        }

        // diff is our rating minus the opponent's. Dividing by 25 truncates toward zero, so gaps
        // within ±24 count as even. Example: 1000 against 1030 gives -1, the underdog case (win
        // +45, loss -5). 1060 against 1000 gives 2 (win +15, loss -35). Even gives +25 or -15.
        int diff = (ratingValue ^ 0x98BADCFE) - lastRating;
        int delta = 25;
        int deltaPerB = diff / 25;
        int side = playerRecord.index;
        int levelUp = 0;
        // With surrendered set, the round counts as a loss with base xp 100 instead of 300.
        boolean won = winner == side && !surrendered && !quit;

        if (won) {
            VoiceManager.play(176);
            if (deltaPerB < 0) {
                delta = 45;
            } else if (deltaPerB != 0) {
                delta = 15;
            }
            // Win xp = 700 + 100 × opponent level + 10 × own level; opponent 5 and own 3 give
            // 1230. A player at level 30 gets no xp.
            int base = opponentRecord.level * 100 + 700;
            int level = playerRecord.level;
            int gain = level * 10 + base;
            if (level != 30) {
                levelUp = gain;
            }
            wins++;
            winStreak++;
        } else if (!quit) {
            VoiceManager.play(174);
            delta = deltaPerB < 0 ? -5 : deltaPerB == 0 ? -15 : -35;
            losses++;
            winStreak = 0;
            // Loss xp = base + 20 × level; level 3 and not surrendered give 300 + 60 = 360.
            int base = surrendered ? 100 : 300;
            int level = playerRecord.level;
            int gain = level * 20 + base;
            if (level != 30) {
                levelUp = gain;
            }
        } else {
            delta = 0;
        }

        if (quit) {
            state = STATE_CONNECT;
        } else {
            // The rating never falls below 100; minRating and maxRating track the unmasked
            // extremes.
            ratingValue = Math.max((ratingValue ^ 0x98BADCFE) + delta, 100) ^ 0x98BADCFE;
            minRating = Math.min(ratingValue ^ 0x98BADCFE, minRating);
            maxRating = Math.max(ratingValue ^ 0x98BADCFE, maxRating);

            int rating = ratingValue ^ 0x98BADCFE;
            // The score slot receives the masked value, the same form ratingValue is kept in,
            // before board 1 is submitted.
            CloudClient.scoreSeeds[1] = rating ^ 0x98BADCFE;
            CloudClient.instance.submitScore(1);

            ratingPanel.setResult(won, playerRecord.title, 0, levelUp, delta);
            state = STATE_ENDROUND;
            phase = 1;
            pendingXp = levelUp;
            // A full-screen area 7 goes in front so any tap, or Enter through onKeyPressed,
            // advances the result phases.
            touchAreas.insertAtFront(7, 0, 0, screenWidth, screenHeight);
        }
        // The state is saved in every branch, the quit branch included.
        GameLoader.instance2.saveState();
    }

    /**
     * Clones the pooled prototype at unitType, links the clone back to it as parent, sets its tier
     * to the player's level and places it on the left of stage slotIndex; levelData must already
     * be set.
     */
    public final BattleUnit createCard(int unitType, int slotIndex) {
        BattleUnit proto = (BattleUnit) PooledObject.freePool[unitType];
        BattleUnit card = (BattleUnit) proto.createNew();
        card.parent = proto;
        card.tier = playerRecord.level;
        card.placeOn(levelData.stages[slotIndex].left, 1);
        card.reset();
        return card;
    }

    /**
     * Builds the panels and labels and registers the touch areas before layout, whose update calls
     * move them. Then it either takes defaults (in is null) or reads the saved fields in a fixed
     * order; storeVersion 5 and later adds stepIndex after the channel levels, and the purchase
     * fields after the counters.
     */
    public final void initialize(DataBuffer in, int storeVersion) {
        (playerRecord = new TimedCounter()).title = "";
        opponentRecord = new TimedCounter();
        levelUpPanel = new LevelUpPanel();
        dialog = new MessagePopup();
        ratingPanel = new ResultPanel(Base.NLS("RATING"));
        header = new StatsPanel();

        background = SpriteItem.obtain(42);
        world = DisplayItem.displayPool[177];

        (levelLabel = TextMetrics.registry[0].createBuilder()).setColor(0xFF37DFFF);
        (xpLabel = TextMetrics.registry[0].createBuilder()).setColor(0xFF000000);
        lastXpValue = -1;
        statusLabel = AppBase.disabledFont.createBuilder();
        rankingList = new ScoreQueryScreen();
        rankingList.title = Base.NLS("MULTIPLAYER RANKINGS");
        rankingList.initialBoard = 1;
        rankingList.initialOffset = 4;
        rankingList.initialCount = 50;

        (animator = (levelData = (LevelData) PooledObject.freePool[60]).entryHeader).stop();
        LevelData data = levelData;
        // The label image is loaded once and cached on the pooled LevelData for later visits.
        if (data.label == null) {
            data.label = CodecUtil.loadImage(data.flags);
        }
        backdrop = data.label;

        TiledBackground stage = (TiledBackground) animator.nodes[0];
        ShopScreen shopScreen = new ShopScreen();
        shop = shopScreen;
        shopScreen.game = stage;
        shopScreen.state = playerRecord;

        (itemMenu = (PurchaseScreen) PooledObject.freePool[191]).backScreen = stage;

        // touch areas; the id is the action passed to dispatchAction
        touchAreas.size = 0;
        // Areas 4 and 6 start with their flag false; area 6 is switched on later through setFlag.
        touchAreas.add(1, true);
        touchAreas.add(4, false);
        touchAreas.add(2, true);
        touchAreas.add(8, true);
        touchAreas.add(6, false);
        touchAreas.add(12, true);
        touchAreas.add(13, true);
        touchAreas.add(11, true);
        // The cards are created after levelData is set, because createCard reads its stages, and
        // before layout, which positions them.
        leftCard = createCard(79, 0);
        rightCard = createCard(86, 1);
        layout();

        state = STATE_INVITE;

        if (in == null) {
            // 1000, masked
            ratingValue = -1732583658;
            minRating = 1000;
            maxRating = 1000;
        } else {
            playerRecord.advance(in.readInt());
            playerRecord.pendingDrain = in.readShort();
            playerRecord.channelLevels = in.readBytes();

            if (storeVersion >= 5) {
                playerRecord.stepIndex = in.readByte();
            }

            // A saved rating below 100 is raised to 100 before masking, matching the floor in
            // applyRoundResult.
            ratingValue = Math.max(in.readInt(), 100) ^ 0x98BADCFE;
            minRating = in.readInt();
            maxRating = in.readInt();
            wins = in.readShort();
            losses = in.readShort();
            gamesPlayed = in.readShort();
            winStreak = in.readShort();

            if (storeVersion >= 5) {
                lastPurchaseTime = in.readLong();
                purchaseCount = in.readShort();
                ownedMask = in.readByte();
            }

            // enabledMask mirrors the owned products; handleEvent keeps it in step after each
            // purchase.
            playerRecord.enabledMask = ownedMask;
        }

        // The shop area is enabled once the player has a level or has bought something.
        touchAreas.setFlag(6, playerRecord.level > 0 || lastPurchaseTime > 0L);
        leftCard.copyFrom(GameTables.frameIndexC[playerRecord.stepIndex]);
        rightCard.copyFrom(GameTables.frameIndexD[playerRecord.stepIndex]);
    }

    /**
     * Restarts the popup at step 0 and puts area 9 in front so taps reach advance through action
     * 9.
     */
    public final void showDialog(Message data) {
        MessagePopup sequence = dialog;
        sequence.steps = data;
        sequence.playing = true;
        sequence.stepIndex = 0;
        sequence.showStep(0);
        touchAreas.insertAtFront(9, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The opponent sees a subtitle built before the charge. gamesPlayed and the -40 rating are
     * saved at once, so a round that never reports back stays counted as a lost game.
     */
    public final void startMatch() {
        TimedCounter record = playerRecord;
        record.subtitle = buildStatsText(record.level, ratingValue ^ 0x98BADCFE, wins, losses);
        // charge the game as lost until the result comes in
        gamesPlayed++;
        ratingValue = (ratingValue ^ 0x98BADCFE) - 40 ^ 0x98BADCFE;
        GameLoader.instance2.saveState();

        PeerSession peer = session;
        // The session kind picks the side; the opponent gets the other one through XOR with 1, so
        // kinds 0 and 1 swap.
        int side = peer.kind;
        playerRecord.index = side;
        opponentRecord.index = side ^ 1;

        BattleScreen.instance.joinOnline(4, peer, syncState, playerRecord, opponentRecord);
        Activity battleScreen = BattleScreen.instance;
        battleScreen.parent = MainMenuScreen2.instance;
        GameLoader.instance2.switchScreen(battleScreen);
    }

    /**
     * Recomputes every rectangle and transform from Game.width and Game.height; it runs from
     * initialize and after each surface change.
     */
    public final void layout() {
        int width = screenWidth = Game.width;
        screenHeight = Game.height;
        offsetX = (width - 380) / 2;
        int height = screenHeight;
        offsetY = (height - header.panelHeight) / 2;

        // backdrop scaled to the screen, 600 units high
        int sx = (screenWidth << 16) / backdrop.width;
        int sy = (height << 16) / 600;
        transform.reset();
        transform.setScale(sx, sy);
        transform.translate(0, -backdrop.height << 16);
        FixedAffine2 m = transform;
        int shiftY = screenHeight << 16;
        m.translateX += 0;
        m.translateY += shiftY;

        animator.rescaleNodes();
        world.loadBounds();
        FixedBox tmpBounds = DisplayItem.tmpBounds;
        // loadBounds fills the shared DisplayItem.tmpBounds in 16.16. mapX keeps the world 32
        // pixels in from the right edge, and mapY is 6 << 16 minus its top.
        mapX = (screenWidth - 32 << 16) + tmpBounds.left;
        mapY = 393216 - tmpBounds.top;

        SpriteGroup[] slots = levelData.stages;
        slots[0].update();
        slots[1].update();

        leftCard.onBounds(screenWidth, screenHeight, screenWidth, screenHeight);
        rightCard.onBounds(screenWidth, screenHeight, screenWidth, screenHeight);
        dialog.layoutView();

        Drawable b = background;
        int w = b.width + 40;
        int h = b.height + 40;
        touchAreas.update(1, 0, screenHeight - h, w, h);
        touchAreas.update(4, (screenWidth - w) / 2, screenHeight - h, w, h);

        // The bounds are loaded again because tmpBounds is a shared scratch box read just below.
        world.loadBounds();
        int x = mapX;
        int y = mapY;
        int left = tmpBounds.left;
        int top = tmpBounds.top;
        int mapWidth = tmpBounds.right - left >> 16;
        int mapHeight = tmpBounds.bottom - top >> 16;
        // Area 2 (start search) is the world's drawn bounds, padded by 20 pixels on every side.
        touchAreas.put(2, (x + left >> 16) - 20, (y + top >> 16) - 20, mapWidth + 40, mapHeight + 40);

        b = SpriteItem.obtain(50);
        w = b.width + 40;
        h = b.height + 40;
        touchAreas.update(8, (screenWidth - w) / 2, 0, w, h);

        b = SpriteItem.obtain(70);
        w = b.width + 50;
        h = b.height + 20;
        b = SpriteItem.obtain(1);
        touchAreas.update(6, w, 0, b.width, h);

        // Each card's area is read from tmpBounds right after its syncPosition call, so the order
        // of these calls must stay as it is.
        leftCard.syncPosition();
        touchAreas.update(12, tmpBounds.left >> 16, tmpBounds.top >> 16,
                tmpBounds.right - tmpBounds.left >> 16, tmpBounds.bottom - tmpBounds.top >> 16);
        rightCard.syncPosition();
        touchAreas.update(13, tmpBounds.left >> 16, tmpBounds.top >> 16,
                tmpBounds.right - tmpBounds.left >> 16, tmpBounds.bottom - tmpBounds.top >> 16);

        // The overlay areas 10, 7 and 9 always cover the full screen.
        touchAreas.update(10, 0, 0, screenWidth, screenHeight);
        touchAreas.update(7, 0, 0, screenWidth, screenHeight);
        touchAreas.update(9, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Example: lower 1000, upper 2000, elapsed 1500, bar sprite width 224. That gives maxWidth
     * 200, progress 500, range 1000 and fill 200 × 500 / 1000 + 12 = 112. Clamping keeps the fill
     * inside the bar, and an unchanged clamped value skips the layout.
     */
    public final void updateXpBar() {
        TimedCounter record = playerRecord;
        int level = record.level;
        int start = record.lower;
        int end = record.upper;
        int xp = ByteArrayUtil.clamp(record.elapsed, start, end);
        if (lastXpValue == xp) {
            return;
        }
        lastXpValue = xp;

        int maxWidth = SpriteItem.obtain(70).width - 24;
        int progress = xp - start;
        int range = end - start;
        xpBarFill = maxWidth * progress / range + 12;

        IntBuffer b = VoiceManager.reelCache;
        b.length = 0;
        if (record.level > 0) {
            b.append(Base.NLS("LEVEL"));
            b.appendChar(' ');
            b.appendInt(record.level);
        }
        levelLabel.layoutChars(b.chars, b.length, 0);

        b.length = 0;
        // At level 30 and above the xp text is laid out empty.
        if (level < 30) {
            b.appendInt(progress);
            b.appendChar('/');
            b.appendInt(range);
            b.appendChar(' ');
            b.append(Base.NLS("XP"));
        }
        xpLabel.layoutChars(b.chars, b.length, 0);
    }

    @Override
    public final void handleEvent(int eventCode, Object source, Object val) {
        // Routes by source. From the cloud client, event 1 shows "Connection Failed" and event 2
        // clears the status and refreshes the profile.
        if (source == CloudClient.instance) {
            if (eventCode != 1) {
                if (eventCode == 2) {
                    showingStatus = false;
                    touchAreas.remove(10);
                    refreshProfile();
                }
            } else {
                showStatus(Base.NLS("Connection Failed"));
            }
            return;
        }

        // From the matchmaker, event 2 clears the status and shows a pooled dialog; event 1
        // carries the matched PeerSession.
        if (source == matchmaker) {
            if (eventCode != 1) {
                if (eventCode == 2) {
                    showingStatus = false;
                    touchAreas.remove(10);
                    showDialog((Message) PooledObject.freePool[201]);
                }
            } else {
                // a match was found: send our profile to the peer
                PeerSession peer = (PeerSession) val;
                session = peer;
                showStatus(Base.NLS("Connecting..."));
                peer.addListener(this);

                TimedCounter record = playerRecord;
                // Style sits above the baseline bit, and the byte is sent minus 1 and read back
                // plus 1: stepIndex 2 and baseline 1 give 5, sent as 4.
                int flags = record.stepIndex << 1 | record.baseline;
                ByteStream buffer = peer.buffer;
                buffer.clear();
                // Profile message 0: type byte, name, level, flags, channel levels, unmasked
                // rating, then wins, losses, gamesPlayed and win streak as shorts.
                buffer.writeByte(0);
                buffer.writeString(playerRecord.title);
                buffer.writeByte(playerRecord.level);
                buffer.writeByte(flags - 1);
                buffer.writeBytes(playerRecord.channelLevels);
                buffer.writeInt(ratingValue ^ 0x98BADCFE);
                buffer.writeShort(wins);
                buffer.writeShort(losses);
                buffer.writeShort(gamesPlayed);
                buffer.writeShort(winStreak);
                buffer.flip();
                peer.send(buffer);
            }
            return;
        }

        PeerSession current = session;
        if (source == current) {
            // Session events 2 and 3 go back to searching; other events read the next buffer, if
            // there is one.
            if (eventCode != 2 && eventCode != 3) {
                ByteStream buffer = current.nextBuffer();
                if (buffer != null) {
                    int id = buffer.readByte();
                    if (id != 0) {
                        // round setup sent by the hosting peer
                        if (id == 1) {
                            syncState.timestamp = buffer.readLong();
                            syncState.level = buffer.readByte();
                            syncState.battleSeed = buffer.readByte();
                            startMatch();
                        }
                    } else {
                        TimedCounter opponent = opponentRecord;

                        // length-prefixed modified UTF-8 name
                        int pos = buffer.readPos;
                        int start = pos + 2;
                        int limit = buffer.limit;
                        // Two bytes of big-endian length come first; a header or body that runs
                        // past limit throws.
                        if (start > limit) {
                            throw new RuntimeException();
                        }
                        buffer.readPos = start;
                        byte[] bytes = buffer.data;
                        int length = bytes[pos + 1] & 0xff | (bytes[pos] & 0xff) << 8;
                        String name;
                        if (length == 0) {
                            name = "";
                        } else {
                            int end = length + start;
                            if (end > limit) {
                                throw new RuntimeException();
                            }
                            // The first pass sizes the char array by lead byte: lead nibble 12 or
                            // 13 spans two bytes, 14 spans three, and anything else counts as one.
                            int count = 0;
                            int next;
                            for (int i = start; i < end; i = next) {
                                count++;
                                next = i + 1;
                                switch ((bytes[i] & 0xff) >> 4) {
                                    case 12:
                                    case 13:
                                        next++;
                                        break;
                                    case 14:
                                        next += 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            char[] chars = new char[count];
                            int n = 0;
                            // The second pass decodes. Bytes 0x00 to 0x7F are single chars, two-
                            // and three-byte forms must have 10xxxxxx continuation bytes, and lead
                            // nibbles 8 to 11 and 15 throw. Example: C3 A9 gives (0x03 << 6) |
                            // 0x29 = 0xE9.
                            while (start < end) {
                                int after = start + 1;
                                int c = bytes[start] & 0xff;
                                switch (c >> 4) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        chars[n++] = (char) c;
                                        start = after;
                                        continue;
                                    case 12:
                                    case 13: {
                                        start = after + 1;
                                        if (start > end) {
                                            throw new RuntimeException();
                                        }
                                        byte b2 = bytes[after];
                                        if ((b2 & 0xc0) != 128) {
                                            throw new RuntimeException();
                                        }
                                        chars[n++] = (char) ((c & 0x1f) << 6 | b2 & 0x3f);
                                        continue;
                                    }
                                    case 14: {
                                        if (after + 2 > end) {
                                            throw new RuntimeException();
                                        }
                                        byte b2 = bytes[after];
                                        byte b3 = bytes[after + 1];
                                        start = after + 2;
                                        if ((b2 & 0xc0) != 128 || (b3 & 0xc0) != 128) {
                                            throw new RuntimeException();
                                        }
                                        chars[n++] = (char) ((c & 0xf) << 12 | (b2 & 0x3f) << 6 | b3 & 0x3f);
                                        continue;
                                    }
                                    default:
                                        throw new RuntimeException();
                                }
                            }
                            // readPos moves past the name so the level and flags reads continue
                            // after it.
                            buffer.readPos = start;
                            name = new String(chars, 0, count);
                        }
                        opponent.title = name;

                        opponentRecord.level = buffer.readByte();
                        // The decoding mirrors the sender: add 1, then bits 1 and 2 hold the style
                        // and bit 0 holds the baseline.
                        int flags = buffer.readByte() + 1;
                        TimedCounter other = opponentRecord;
                        other.stepIndex = flags >> 1 & 3;
                        other.baseline = flags & 1;
                        other.channelLevels = buffer.readBytes();
                        lastRating = buffer.readInt();
                        int opponentWins = buffer.readShort();
                        int opponentLosses = buffer.readShort();
                        other = opponentRecord;
                        other.subtitle = buildStatsText(other.level, lastRating, opponentWins, opponentLosses);

                        PeerSession peer = session;
                        // Only the side with kind 0 picks the round setup; the other side waits
                        // for message 1.
                        if (peer.kind == 0) {
                            // the hosting peer picks the round setup and starts
                            int level = (playerRecord.level + opponentRecord.level + 1) / 2;
                            MatchSeed sync = syncState;
                            sync.timestamp = System.currentTimeMillis();
                            sync.level = level;
                            sync.battleSeed = ByteArrayUtil.nextInt(2);

                            ByteStream out = peer.buffer;
                            out.clear();
                            out.writeByte(1);
                            out.writeLong(syncState.timestamp);
                            out.writeByte(syncState.level);
                            out.writeByte(syncState.battleSeed);
                            out.flip();
                            peer.send(out);
                            startMatch();
                        }
                    }
                }
            } else {
                startMatchSearch();
            }
            return;
        }

        // Purchase events 4 and 5 carry a PurchaseRecord array; a record counts only when its
        // state is 0 and its store id maps to a product in itemMenu.
        if (source instanceof PurchaseService && (eventCode == 4 || eventCode == 5)) {
            PurchaseRecord[] records = (PurchaseRecord[]) val;
            int anyBought = 0;
            for (int i = 0; i < records.length; i++) {
                PurchaseRecord record = records[i];
                Product product;
                int productIndex;
                int bought;
                if (record.state == 0
                        && (product = Product.findByStoreId(record.productId)) != null
                        && (productIndex = itemMenu.indexOfProduct(product.id)) != -1) {
                    boolean wasFirstPurchase = lastPurchaseTime == 0L;
                    purchaseCount++;
                    ownedMask |= 1 << productIndex;
                    lastPurchaseTime = System.currentTimeMillis();
                    // pendingDrain grows by the purchase count, capped at 10, so a third purchase
                    // adds 3.
                    int maxCount = Math.min(purchaseCount, 10);
                    playerRecord.pendingDrain += maxCount;
                    touchAreas.setFlag(6, true);

                    // The style is productIndex - 3: the product at index 4 selects style 1. The
                    // cards are re-skinned only when the style changes.
                    int nextStyle = productIndex - 4 + 1;
                    TimedCounter player = playerRecord;
                    player.enabledMask = ownedMask;
                    if (player.stepIndex != nextStyle) {
                        player.stepIndex = nextStyle;
                        leftCard.copyFrom(GameTables.frameIndexC[nextStyle]);
                        rightCard.copyFrom(GameTables.frameIndexD[nextStyle]);
                    }

                    if (wasFirstPurchase) {
                        showDialog((Message) PooledObject.freePool[218]);
                    }
                    bought = 1;
                } else {
                    bought = 0;
                }
                anyBought |= bought;
            }

            // The state is saved once after the loop, and only if at least one record was applied.
            if (anyBought != 0) {
                GameLoader.instance2.saveState();
            }
        }
    }

    @Override
    public final void onDraw() {
        // Draws back to front: animation nodes, backdrop, cards, top sprites, xp bar and reward
        // icon, world, stats panel, result panels, dialog, then the status overlay on top.
        animator.resume();
        TimelinePlayer timeline = animator;
        for (int i = 0; i < timeline.nodes.length; i++) {
            timeline.nodes[i].draw();
        }
        backdrop.setMatrix(transform);
        leftCard.renderer.draw();
        rightCard.renderer.draw();
        SpriteItem.obtain(50).setPosition(screenWidth / 2, 0.0F, 20);
        background.setPosition(20.0F, screenHeight - 20, 9);

        // xp bar
        Drawable qb = SpriteItem.obtain(70);
        SpriteItem qbFill = SpriteItem.obtain(71);
        int width = qb.width;
        int height = qb.height;
        float posY = 10;
        qb.setPosition(25, posY, 0);
        // The fill is clipped to xpBarFill and skipped entirely when the fill is zero.
        if (xpBarFill > 0) {
            qbFill.applyClip(xpBarFill, height, 25, 10);
        }
        float labelX = width / 2 + 25;
        xpLabel.setPosition(labelX, height / 2 + 12, 48);
        height += 12;
        levelLabel.setPosition(labelX, height, 20);

        TimedCounter record = playerRecord;
        if (record.level > 0 || lastPurchaseTime > 0L) {
            // Sprite 1 is used while rewards are pending and sprite 2 otherwise; the second white
            // draw shows on alternate 16-frame spans.
            boolean hasRewards = record.pendingDrain > 0;
            Drawable s = SpriteItem.obtain(hasRewards ? 1 : 2);
            float iconX = qb.width + 25;
            s.color = -1;
            s.setPosition(iconX, posY, 5);
            // blink the icon while rewards are waiting
            if ((Game.frameCount & 0x10) != 0 && hasRewards) {
                s.color = 0xFFFFFF;
                s.setPosition(iconX, posY, 5);
            }
        }

        // map
        DisplayItem dr = world;
        short wrapIndex = dr.frameCount;
        // The world cycles through frameCount + 1 frames, driven by the global frame counter.
        int index = Game.frameCount % (wrapIndex + 1);
        FixedAffine2 modelView = VoiceManager.drawMatrix;
        modelView.translateX = mapX;
        modelView.translateY = mapY;
        dr.drawPart(index, modelView);

        if (state > 0) {
            StatsPanel panel = header;
            int x = offsetX;
            int y = offsetY;
            GlPrimitives.drawQuad(0xCC000000, x, y, 380.0F, panel.panelHeight);

            int right = x + 372;
            int h = panel.highlightPaint.getHeight();
            int rowY = y + 8;
            int titleBase = h / 2 + rowY - 2;
            TextBuilder title = panel.highlightPaint;
            float left = x + 8;
            float titleY = rowY;
            title.setPosition(left, titleY, 5);

            int lineY = rowY + h;
            float lineLeft = x + 1;
            float separatorY = lineY + 2;
            float lineRight = x + 380 - 1;
            GlPrimitives.drawLine(0xFF37DFFF, lineLeft, separatorY, lineRight, separatorY);
            if (panel.dirty) {
                panel.warningPaint.setPosition(right, titleY, 6);
                panel.title.setPosition(right - panel.warningPaint.getWidth(), titleBase, 34);
            }

            lineY += 8;
            // Each row's modulus builder is placed at the left margin and its exponent builder at
            // the right, with rows h + 8 pixels apart; the rating row follows below a separator.
            for (int i = 0; i < panel.rows.length; i++) {
                RsaPublicKey row = panel.rows[i];
                float rowTop = lineY;
                ((TextBuilder) row.modulus).setPosition(left, rowTop, 5);
                ((TextBuilder) row.exponent).setPosition(right, rowTop, 6);
                lineY += h + 8;
            }

            float bottom = lineY;
            GlPrimitives.drawLine(0xFF37DFFF, lineLeft, bottom, lineRight, bottom);
            lineY += 8;

            RsaPublicKey ratingRow = panel.ratingRow;
            float ratingY = lineY;
            ((TextBuilder) ratingRow.modulus).setPosition(left, ratingY, 5);
            ((TextBuilder) ratingRow.exponent).setPosition(right, ratingY, 6);
        }

        if (state == STATE_ENDROUND) {
            // Any phase other than 1 in STATE_ENDROUND shows the level-up panel.
            if (phase == 1) {
                ratingPanel.draw();
            } else {
                levelUpPanel.draw();
            }
        }

        MessagePopup sequence = dialog;
        if (sequence.playing) {
            sequence.draw();
        }

        if (showingStatus) {
            GlPrimitives.drawQuad(0xA0000000, 0.0F, 0.0F, screenWidth, screenHeight);
            statusLabel.setPosition(screenWidth / 2, screenHeight / 2, 48);
        }
    }

    @Override
    public final void onShow() {
        // Clears any leftover status, lays out the xp bar, and starts or completes the cloud login
        // through refreshProfile.
        showingStatus = false;
        touchAreas.remove(10);
        updateXpBar();
        refreshProfile();
    }

    @Override
    public final void onUpdate() {
        leftCard.onResume();
        rightCard.onResume();

        // feed pending xp into the bar a step per frame
        if (state != STATE_ENDROUND) {
            int xpAmount = pendingXp;
            if (xpAmount > 0) {
                TimedCounter record = playerRecord;
                // Each frame adds 1/64 of the current level's range: a range of 1000 gives 15 per
                // frame, so 360 xp takes 24 frames. The step is computed again each frame because
                // advance can move to the next level's bounds.
                int step = Math.min(xpAmount, (record.upper - record.lower) / 64);
                pendingXp -= step;
                playerRecord.advance(step);
                updateXpBar();
                GameLoader.instance2.unsavedChanges = true;
            }
        }
    }

    /**
     * Removing and then adding the listener leaves one registration. The unmasked rating goes into
     * the search config, together with the fixed tag, kind and key values.
     */
    public final void startMatchSearch() {
        matchmaker.removeListener(this);
        matchmaker.addListener(this);
        showStatus(Base.NLS("Searching for a Match...\n\nTap to cancel"));
        SessionConfig config = searchParams;
        config.tag = 2;
        config.kindByte = 2;
        config.key = 2;
        config.interval = ratingValue ^ 0x98BADCFE;
        matchmaker.sendCommand(config);
    }

    /**
     * Area 10 is removed and inserted again at the front, so there is one entry and it catches
     * taps before everything else.
     */
    public final void showStatus(String text) {
        statusLabel.layoutString(0, text);
        showingStatus = true;
        touchAreas.remove(10);
        touchAreas.insertAtFront(10, 0, 0, screenWidth, screenHeight);
    }

    @Override
    public final void onHide() {
        // All listeners are dropped and the session is cleared, so late events from them no longer
        // match any branch of handleEvent.
        CloudClient.instance.removeListener(this);
        EventDispatcher mm = matchmaker;
        if (mm != null) {
            mm.removeListener(this);
        }
        EventDispatcher peer = session;
        if (peer != null) {
            peer.removeListener(this);
            session = null;
        }
    }

    @Override
    public final void onKeyPressed(int key) {
        // For key 13 an open dialog advances first, STATE_ENDROUND advances the phase,
        // STATE_CONNECT starts a search, and the key does nothing before the profile is shown.
        if (key == 13) {
            int action;
            if (dialog.playing) {
                action = 9;
            } else {
                int current = state;
                if (current != STATE_ENDROUND) {
                    if (current == STATE_CONNECT) {
                        dispatchAction(2);
                    }
                    return;
                }
                action = 7;
            }
            dispatchAction(action);
        }
    }

    @Override
    public final void onPointerMoved(int x, int y) {}

    @Override
    public final void onPointerPressed(int x, int y) {
        // A press outside every area (-1) keeps the previous touchIndex.
        int hit = touchAreas.getValueAt(x, y);
        if (hit != -1) {
            touchIndex = hit;
        }
    }

    @Override
    public final void onPointerReleased(int x, int y) {
        int hit = touchAreas.getValueAt(x, y);
        int pressed = touchIndex;
        // touchIndex is reset on every release, so a release only acts when it lands in the same
        // area the press recorded.
        touchIndex = 0;
        if (hit == pressed) {
            dispatchAction(hit);
        }
    }

    @Override
    public final void onSurfaceChanged(int x, int y) {
        // The layout is recomputed after the game instance updates.
        Game.instance.update();
        layout();
    }
}
