/*
 * Main menu activity: buildContent lists entries by id, addExtraItems adds the id-9 game-services
 * button, and onItemChosen maps each id to a screen, a link or the sign-in flow. handleEvent takes
 * news feed events, which show or update a news image overlay or open an item link, and sign-in
 * events, where event 3 sets key 32 and event 1 clears it. onFirstShown starts the first progress
 * connection once, and onShow asks the cloud client for news at most once a day. The constructor
 * stores the newest instance in a static field that other screens switch back to.
 */
package game;

import app.cloud.AboutScreen;
import app.cloud.AppBase;
import app.cloud.CloudClient;
import app.cloud.GameServicesMenu;
import app.cloud.MainMenuActivity;
import app.cloud.NewsFeedScreen;
import app.cloud.NewsItem;
import app.cloud.OnlineScoreScreen;
import app.cloud.PageCarousel;
import app.cloud.StringTable;
import app.signin.SignInManager;
import mojo.Base;
import mojo.Game;
import mojo.MusicTrack;
import mojo.Platform;
import mojo.SpriteItem;
import widgets.Container;
import widgets.FocusContainer;
import widgets.ImageView;
import widgets.Layout;
import widgets.RootContainer;

public final class MainMenuScreen2 extends MainMenuActivity {

    /**
     * Set when the player picks the game-services entry; the next event 3 from the sign-in manager
     * clears it, submits score and achievements and opens the services menu.
     */
    public boolean awaitingLogin;
    public RootContainer dialog;
    /**
     * Holds the id-9 button; handleEvent rebuilds it on the current screen if it is null when a
     * connection event arrives.
     */
    public RootContainer loadingPanel;
    /**
     * One-shot flag for onFirstShown, overwritten from the loader flags in addExtraItems.
     */
    public boolean progressPending = true;
    public static MainMenuScreen2 instance;

    @Override
    public final void addExtraItems(FocusContainer focusContainer) {
        int flags = ((GameLoader) Game.instance).flags;
        // Bit 0x20 of the loader flags decides whether onFirstShown still has to connect the progress
        // service.
        progressPending = (flags & 0x20) != 0;
        // 9 is the id onItemChosen handles as the game-services entry.
        loadingPanel = addButton(focusContainer, 9, null, SpriteItem.obtain(0x2b), 0xcccccccc);
    }

    @Override
    public final void onItemChosen(int i) {
        MainMenuActivity.playClickSound();
        switch (i) {
            case 1:
                int flags = ((GameLoader) Game.instance).flags;
                boolean z = true;
                // Loader flag bit 4 sends Start into the tutorial and then calls onKeyEvent(4,
                // false); OptionsScreen's campaign reset calls onKeyEvent(4, true).
                if ((flags & 4) == 0) {
                    z = false;
                }
                if (z) {
                    MainMenu.instance.startTutorial();
                    Game.instance.onKeyEvent(4, false);
                    return;
                }
                GameLoader.instance2.attachScreen(MainMenu.instance);
                return;
            case 2:
                GameLoader.instance2.attachScreen(OnlineScoreScreen.instance);
                return;
            case 3:
                GameLoader.instance2.attachScreen(OptionsScreen.INSTANCE);
                return;
            case 4:
                GameLoader.instance2.attachScreen(AboutScreen.instance);
                return;
            case 5:
                GameLoader.instance2.attachScreen(PageCarousel.current);
                return;
            case 6:
                Platform.openUrl("http://www.studio.example/help/");
                return;
            // Id 7 is the eventId handleEvent gives the news dialog, so dialog exists here; its
            // image switches to sprite 0x2e before the news screen opens.
            case 7:
                ((ImageView) dialog.children[0]).image = SpriteItem.obtain(0x2e);
                GameLoader.instance2.attachScreen(NewsFeedScreen.INSTANCE);
                return;
            case 9:
                // Remembered so the connection event in handleEvent can finish this request.
                awaitingLogin = true;
                SignInManager instance2 = SignInManager.getInstance();
                if (instance2.connected) {
                    GameServicesMenu.openMenu(this);
                    return;
                }
                // Not connected: shows a cancel dialog with strings 0 and 1 of table 5, parented
                // to the current screen.
                CancelDialog cancelDialog = new CancelDialog();
                cancelDialog.topLabel = StringTable.getString(5, 0);
                cancelDialog.bottomLabel = StringTable.getString(5, 1);
                Game game = Game.instance;
                cancelDialog.parent = game.screen;
                game.switchScreen(cancelDialog);
                return;
            default:
                return;
        }
    }

    @Override
    public final void ensureScreen() {
        super.ensureScreen();
        // Listens to the news feed so handleEvent receives its events.
        NewsFeedScreen.INSTANCE.addListener(this);
        MainMenu.instance.parent = this;
        GameLoader instance2 = GameLoader.instance2;
        // The looping menu track is created once from entry 3 and kept on the loader as its
        // observer.
        if (instance2.observer == null) {
            String stringAt = Game.getEntry(3);
            MusicTrack musicTrack = new MusicTrack(stringAt);
            musicTrack.looping = true;
            instance2.observer = musicTrack;
        }
        instance2.readPlatformValues();
    }

    public final void connectProgress() {
        SignInManager instance2 = SignInManager.getInstance();
        // Removing before adding keeps a single registration even when this runs repeatedly.
        instance2.removeListener(this);
        instance2.addListener(this);
        if (instance2.connected) {
            // Already connected: event 3 is sent at once, so handleEvent runs the same path as
            // after a real connection.
            instance2.dispatchEvent(3, null);
        } else if (!instance2.busy) {
            instance2.busy = true;
            if (instance2.accountId == null) {
                instance2.accountId = Base.NLS("Game Progress");
            }
            Platform.context.runOnUiThread(instance2);
        }
    }

    @Override
    public final void handleEvent(int i, Object obj, Object obj2) {
        if (obj == NewsFeedScreen.INSTANCE) {
            if (i == 1) {
                // Event 1 shows the news image: the first time it builds a full-screen dialog with
                // eventId 7 on the current screen, and later times only swap its first child's
                // image.
                SpriteItem ensureSpriteItem = SpriteItem.obtain(0x2d);
                Container container = dialog;
                if (container == null) {
                    RootContainer newDialog = AppBase.createItem(null, ensureSpriteItem, -1, 1, 3);
                    this.dialog = newDialog;
                    newDialog.margins.marginTop = 0;
                    this.dialog.eventId = 7;
                    this.dialog.addListener(this);
                    this.currentScreen.addChild(this.dialog);
                    Layout.placeWithGravity(this.dialog, 0, 0, Game.width, Game.height);
                    return;
                }
                ((ImageView) container.children[0]).image = ensureSpriteItem;
            } else if (i == 2) {
                NewsItem newsItem = (NewsItem) obj2;
                // Event 2 opens the chosen item's link; an item at position 1 first calls
                // onKeyEvent(1, false) on the loader.
                if (newsItem.position == 1) {
                    GameLoader.instance2.onKeyEvent(1, false);
                }
                Platform.openUrl(newsItem.linkUrl);
            }
        } else {
            if (obj == SignInManager.getInstance()) {
                // Every sign-in event pops the top screen first.
                popScreen();
                if (i == 3) {
                    Game.instance.onKeyEvent(32, true);
                    if (loadingPanel == null) {
                        loadingPanel = addButton(currentScreen, 9, null, SpriteItem.obtain(0x2b), 0xcccccccc);
                        Layout.placeWithGravity(loadingPanel, 0, 0, Game.width, Game.height);
                    } else if (awaitingLogin) {
                        awaitingLogin = false;
                        GameScreen2 instance2 = GameScreen2.instance;
                        SignInManager instance3 = SignInManager.getInstance();
                        // The score goes out only when feature 2 is enabled; achievements are
                        // reported with -1 whenever the manager is connected.
                        if (instance3 != null && instance3.connected) {
                            if (instance3.isFeatureEnabled(2)) {
                                instance3.submitScore(instance2.totalPoints);
                            }
                            instance2.reportAchievements(-1);
                        }
                        GameServicesMenu.openMenu(this);
                    }
                } else if (i == 1) {
                    // Event 1 calls onKeyEvent(32, false), the opposite of event 3.
                    Game.instance.onKeyEvent(32, false);
                }
            } else if (obj == menuHolder) {
                popScreen();
            } else {
                super.handleEvent(i, obj, obj2);
            }
        }
    }

    @Override
    public final void onFirstShown() {
        // Without a sign-in manager nothing happens, and the pending flag stays set for a later
        // call.
        if (SignInManager.getInstance() == null) {
            return;
        }
        // One-shot: cleared before connecting, so later calls do not connect again.
        if (progressPending) {
            progressPending = false;
            connectProgress();
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        // News runs only when setting 0xd is on, the same setting that adds MORE GAMES; without a
        // cloud client or a network, the feed's own refreshIfStale is used instead.
        if (Platform.isSettingSet(0xd)) {
            NewsFeedScreen newsFeedScreen = NewsFeedScreen.INSTANCE;
            CloudClient cloudClient = CloudClient.instance;
            if (cloudClient == null) {
                newsFeedScreen.refreshIfStale();
                return;
            }
            // The later of the feed's and the shared fetch time counts; a last refresh 90000 s ago
            // is past 86400, so a request goes out.
            long max = Math.max(newsFeedScreen.lastRefreshTime, NewsFeedScreen.lastFetchTime);
            long currentTimeMillis = System.currentTimeMillis();
            // Refresh the news at most once a day
            if ((currentTimeMillis - max) / 1000 >= 86400) {
                if (!Platform.isNetworkConnected()) {
                    newsFeedScreen.refreshIfStale();
                    return;
                }
                // The time is stamped before the request, so shows within the next day skip it
                // even while the request is pending.
                newsFeedScreen.lastRefreshTime = currentTimeMillis;
                cloudClient.removeListener(newsFeedScreen);
                cloudClient.addListener(newsFeedScreen);
                // An open client gets the news request straight away; a closed one is opened
                // instead, with the feed registered as listener.
                if (cloudClient.isOpen()) {
                    if (!cloudClient.isOpen()) {
                        cloudClient.dispatchEvent(7, null);
                        return;
                    } else {
                        cloudClient.sendRequest(3, 0, "/me/news", CloudClient.paramBuffer, 0);
                        return;
                    }
                } else {
                    cloudClient.open();
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Each construction replaces the static instance that OptionsScreen switches back to.
     */
    public MainMenuScreen2() {
        instance = this;
    }

    @Override
    public final void buildContent(FocusContainer focusContainer, Container container) {
        // These ids are the ones onItemChosen switches on; 5 is added only when setting 0xd is on.
        addListItem(container, this, 1, Base.NLS("START"));
        addListItem(container, this, 2, Base.NLS("SCORES"));
        addListItem(container, this, 3, Base.NLS("OPTIONS"));
        if (Platform.isSettingSet(0xd)) {
            addListItem(container, this, 5, Base.NLS("MORE GAMES"));
        }
        addListItem(container, this, 4, Base.NLS("ABOUT"));
        addListItem(container, this, 6, Base.NLS("HELP"));
        layoutItems(container);
    }
}
