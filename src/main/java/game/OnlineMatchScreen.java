/*
 * Runs the setup of a two-peer online match. onShow checks the network and connector, creates the
 * search request, seed and two player counters once, and listens to the connector. PLAY or key 13
 * sends a search request keyed by the channel. When the connector reports a peer, each side sends
 * a stage 0 message carrying its difficulty and baseline. The side whose session kind is 0 then
 * derives the level, fills the MatchSeed, sends it as stage 1 and starts; the other side starts
 * when stage 1 arrives. onHide detaches the listeners and drops the session.
 */
package game;

import app.cloud.AppBase;
import app.cloud.MainMenuActivity;
import app.text.layout.TextMetrics;
import util.ByteArrayUtil;
import mojo.Activity;
import mojo.Base;
import mojo.EventDispatcher;
import mojo.Platform;
import mojo.SpriteItem;
import app.net.ByteStream;
import app.net.PeerSession;
import app.net.SessionConfig;
import app.net.Transport;
import widgets.Container;
import widgets.FocusContainer;
import widgets.LayoutParams;
import widgets.LinearLayout;
import widgets.LinearLayout2;
import widgets.NumberPicker;
import widgets.Widget;

/*
 * Network match menu. Lets the user pick a difficulty and, when enabled, a
 * private channel, then searches for a match through the wrapped Transport.
 * Once a peer is found the hosting side picks a MatchSeed, sends it to the
 * other side and both start BattleScreen.
 */
public final class OnlineMatchScreen extends MainMenuActivity {

    public Transport matchConnector;
    /**
     * Created on the first successful onShow and reused for every search.
     */
    public SessionConfig searchRequest;
    /**
     * Session with the found peer. It is set when the connector reports a peer and cleared in
     * onHide.
     */
    public PeerSession matchChannel;
    public FocusContainer previous;
    public MatchSeed seed;
    /**
     * Local player. Its baseline is sent to the peer, and its index is set from the session kind
     * when the match starts.
     */
    public TimedCounter player1;
    /**
     * Peer player. Its baseline is taken from the peer's stage 0 message.
     */
    public TimedCounter player2;
    public int difficulty;
    public int channel;
    /*
     * True when the private channel picker is shown.
     */
    public boolean privateChannel;

    /**
     * privateMode decides whether buildContent shows the channel picker.
     */
    public OnlineMatchScreen(Transport connector, boolean privateMode) {
        matchConnector = connector;
        privateChannel = privateMode;
    }

    @Override
    public final void addExtraItems(FocusContainer out) {
        addHelpButton(out);

        addCommandButton(out, 2, Base.NLS("PLAY"), null);
    }

    @Override
    public final void buildContent(final FocusContainer host, Container root) {
        previous = host;
        setBoxLayout(root, 0x28, 0, 0, 0);
        root.layout = new LinearLayout2(12, 2);

        // Reset to 5 each time the content is built, whatever was chosen before.
        difficulty = 5;

        TextMetrics primary = AppBase.footerFont;
        TextMetrics secondary = AppBase.highlightFont;
        SpriteItem sliderTrack = SpriteItem.obtain(0x43);
        SpriteItem sliderLeft = SpriteItem.obtain(0x42);
        SpriteItem.obtain(0x3F);
        SpriteItem.obtain(0x3E);
        SpriteItem pickerFrame = SpriteItem.obtain(0x33);

        LinearLayout2 fillHorizontal = new LinearLayout2(0, 2);

        LayoutParams paddedWidget = new LayoutParams();
        paddedWidget.paddingLeft = paddedWidget.paddingRight = 8;
        paddedWidget.gravityX = 5;

        LayoutParams compactWidget = new LayoutParams();
        compactWidget.paddingLeft = compactWidget.paddingRight = 8;

        new LinearLayout(16, 1);

        LayoutParams pickerParams = new LayoutParams();
        pickerParams.paddingLeft = pickerParams.paddingRight = 8;
        pickerParams.gravityX = 5;

        LayoutParams rightEdge = new LayoutParams();
        rightEdge.gravityX = 2;

        LayoutParams leftEdge = new LayoutParams();
        leftEdge.gravityX = 1;

        Container row = addContainer(root, fillHorizontal, paddedWidget);
        addLabel(Base.NLS("DIFFICULTY"), primary, row, compactWidget);

        addFocusItem(addSlider(row, difficulty, sliderLeft, sliderTrack));

        if (privateChannel) {
            row = addContainer(root, fillHorizontal, paddedWidget);
            addLabel(Base.NLS("PRIVATE CHANNEL"), primary, row, compactWidget);

            // The picker starts at the last chosen channel and ranges 0 to 100.
            int slot = channel;
            NumberPicker picker = new NumberPicker();
            // Event id 4 routes picker changes through handleEvent to handleCommand, which stores
            // the value in channel.
            picker.eventId = 4;
            picker.minValue = 0;
            picker.maxValue = 100;
            picker.setValue(slot);
            picker.label = pickerFrame;
            picker.font = secondary;
            picker.textColor = -4945;
            picker.addListener(this);
            row.addChild(picker);
            addFocusItem(picker);
        }
    }

    /**
     * Needs the objects made in onShow and a live matchChannel. The XOR gives the two players
     * opposite indices: kind 0 makes the local player 0 and the peer 1, and kind 1 the reverse.
     */
    public final void startMatch() {
        PeerSession transport = matchChannel;
        int type = transport.kind;

        TimedCounter local = player1;
        local.index = type;

        type = type ^ 1;
        TimedCounter remote = player2;
        remote.index = type;

        BattleScreen.instance.joinOnline(1, transport, seed, local, remote);

        // The battle screen's parent is set to MainMenuScreen2 before switching to it.
        Activity screenx = BattleScreen.instance;
        screenx.parent = MainMenuScreen2.instance;
        GameLoader.instance2.switchScreen(screenx);
    }

    public final void beginSearch() {
        showTitledScreen(Base.NLS("Searching for a Match...\n\nTap to cancel"), false);

        // Tag and kind byte are fixed at 2. key packs 1 into the low byte and the channel above
        // it, so channel 7 gives 0x0701.
        SessionConfig request = searchRequest;
        request.tag = 2;
        request.kindByte = 2;
        request.key = 1 | (channel << 8);
        matchConnector.sendCommand(request);
    }

    public final void handleCommand(int command, int index) {
        switch (command) {
            case 1:
                dispatchBack();
                break;

            case 2:
                beginSearch();
                break;

            case 3:
                // Clamped so that a slider value of 0 still gives difficulty 1.
                difficulty = Math.max(1, index);
                break;

            case 4:
                channel = index;
                break;
        }
    }

    @Override
    public final void onShow() {
        super.onShow();

        FocusContainer back = previous;
        // Restores the container built last, falling back to defaultScreen before buildContent has
        // run.
        currentScreen = back != null ? back : defaultScreen;

        if (Platform.isNetworkConnected() && matchConnector.isOpen()) {
            // These objects are made only on the first show with a working network and are kept
            // afterwards.
            if (searchRequest == null) {
                searchRequest = new SessionConfig();

                seed = new MatchSeed();

                player1 = new TimedCounter();
                player1.title = Base.NLS("PLAYER 1");
                player1.subtitle = "";

                player2 = new TimedCounter();
                player2.title = Base.NLS("PLAYER 2");
                player2.subtitle = "";
            }

            matchConnector.addListener(this);

            // Baseline is 1 when premium or any ranking ownership bit is set, and 0 otherwise. It
            // is sent to the peer minus 1 and restored on receipt with plus 1.
            boolean enhanced = GameScreen2.instance.isPremium() || RankingScreen.INSTANCE.ownedMask != 0;
            player1.baseline = (enhanced) ? 1 : 0;
        } else {
            showTitledScreen(Base.NLS("Networking is not available"), false);
        }
    }

    @Override
    public final void onHide() {
        EventDispatcher originx = matchConnector;
        if (originx != null) {
            originx.removeListener(this);
        }

        if (matchChannel != null) {
            matchChannel.removeListener(this);
            matchChannel = null;
        }
        super.onHide();
    }

    @Override
    public final void onKeyPressed(int key) {
        // Key 13 acts like the PLAY button while no message is shown over the menu.
        if (key == 13 && currentScreen != menuHolder) {
            handleCommand(2, 0);
        } else {
            super.onKeyPressed(key);
        }
    }

    @Override
    public final void handleEvent(int event, Object src, Object data) {
        // A tap on the message overlay cancels: the connector's transport is destroyed when it can
        // send, then the activity suspends.
        if (src == menuHolder) {
            Transport origin = matchConnector;
            if (origin != null && origin.canSend()) {
                origin.destroyTransport();
            }

            suspendActivity();
            return;
        } else if (src == matchConnector) {
            switch (event) {
                default:
                    break;

                case 2:
                    showTitledScreen(Base.NLS("Connection failed"), false);
                    break;

                case 1:
                    // A peer was found. The session is kept and listened to, and a stage 0 message
                    // carrying difficulty and baseline is sent to it.
                    PeerSession transport = (PeerSession) data;
                    matchChannel = transport;
                    showTitledScreen(Base.NLS("Connecting..."), true);
                    transport.addListener(this);

                    ByteStream buffer = transport.buffer;
                    buffer.clear();
                    buffer.writeByte(0);
                    buffer.writeByte(difficulty);
                    // Sent minus 1, so a baseline of 0 or 1 travels as -1 or 0; the receiver adds
                    // 1 back.
                    buffer.writeByte(player1.baseline - 1);

                    buffer.flip();
                    transport.send(buffer);
                    break;
            }
            return;
        } else if (src == matchChannel) {
            switch (event) {
                // Session events 2 and 3 restart the search instead of reading data.
                case 2:
                case 3: {
                    beginSearch();
                    return;
                }
            }

            PeerSession transport = matchChannel;
            ByteStream buffer = transport.nextBuffer();
            // With no pending message, the handler returns without change.
            if (buffer != null) {
                int stage = buffer.readByte();
                switch (stage) {
                    case 0:
                        int peerDifficulty = buffer.readByte();
                        player2.baseline = buffer.readByte() + 1;

                        transport = matchChannel;
                        // Only the kind 0 side chooses the seed; the other side waits for stage 1.
                        if (transport.kind == 0) {
                            // Average of both difficulties minus 1, scaled by 30/9. Difficulties 5
                            // and 8 give 13 / 2 - 1 = 5, then 5 * 30 / 9 = 16.
                            int off = (peerDifficulty + difficulty) / 2 - 1;
                            off = off * 30 / 9;

                            MatchSeed seed = this.seed;
                            seed.timestamp = System.currentTimeMillis();
                            seed.level = off;
                            seed.battleSeed = ByteArrayUtil.nextInt(2);

                            buffer = transport.buffer;
                            buffer.clear();
                            buffer.writeByte(1);
                            buffer.writeLong(seed.timestamp);
                            buffer.writeByte(seed.level);
                            buffer.writeByte(seed.battleSeed);
                            buffer.flip();
                            transport.send(buffer);

                            // The side that sent the seed starts right away without waiting for a
                            // reply.
                            startMatch();
                        }
                        break;

                    case 1:
                        MatchSeed seed = this.seed;
                        // Read in the order stage 1 was written: timestamp, level, battle seed.
                        seed.timestamp = buffer.readLong();
                        seed.level = buffer.readByte();
                        seed.battleSeed = buffer.readByte();
                        startMatch();
                        break;
                }
            }
            return;
        }

        if (src instanceof Widget) {
            // Other widgets pass their eventId as the command and the event value as the index,
            // such as the picker's new value.
            handleCommand(((Widget) src).eventId, event);
        }
    }
}
