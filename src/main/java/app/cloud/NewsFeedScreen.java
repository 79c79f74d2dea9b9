/*
 * Shows news items from the cloud service, each with an optional image, a title, a body and an
 * optional link. CloudClient event 8 supplies the items. Images are then fetched one at a time by
 * loadItems through the shared ResponseHandler, whose events re-enter loadItems through
 * Platform.addPending and run(). Once every image is handled, state becomes 3 and the list widgets
 * are rebuilt newest first. loadItems relies on the loader and styles set in ensureScreen and on
 * the container stored by buildContent.
 */
package app.cloud;

import app.core.ObjectList;
import app.text.layout.TextMetrics;
import mojo.Base;
import mojo.Game;
import mojo.Platform;
import mojo.SpriteItem;
import mojo.UrlFetchTask;
import app.net.HttpRequest;
import app.net.HttpResponse;
import app.net.ResponseHandler;
import widgets.Container;
import widgets.Divider;
import widgets.FocusContainer;
import widgets.ImageView;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.RootContainer;
import widgets.ScrollList;

public final class NewsFeedScreen extends MainMenuActivity {
    @Override
    public final void handleEvent(int i, Object obj, Object obj2) {
        // Dismissing the titled message leaves the screen by suspending the activity.
        if (obj == this.menuHolder) {
            suspendActivity();
        } else if (obj == this.loader) {
            ResponseHandler responseHandler = this.loader;
            // Loader event 1 is a failed image and leaves state at 2, so the next onShow resumes
            // loading from nextIndex.
            if (i == 1) {
                showTitledScreen(Base.NLS("Connection Failed"), false);
            } else if (i == 2 && this.state == 2) {
                // Event 2 fills the item at nextIndex from the loader cache and queues this
                // screen; run() then calls loadItems, which moves on to the next missing image.
                NewsItem newsItem = (NewsItem) this.items.elements[this.nextIndex];
                newsItem.image = (SpriteItem) responseHandler.cache.get((String) obj2);
                Platform.addPending(this);
            }
        } else {
            CloudClient networkClient = CloudClient.instance;
            if (obj == networkClient) {
                // Events 1 and 7 end the request by unsubscribing, event 2 (connected) asks for
                // /me/news or raises 7 locally when the client is not open, and event 8 carries
                // the NewsItem array.
                if (i == 1 || i == 7) {
                    networkClient.removeListener(this);
                } else if (i == 2) {
                    if (networkClient.isOpen()) {
                        networkClient.sendRequest(3, 0, "/me/news", CloudClient.paramBuffer, 0);
                    } else {
                        networkClient.dispatchEvent(7, null);
                    }
                } else if (i == 8) {
                    NewsItem[] newsItemArr = (NewsItem[]) obj2;
                    // The previous list is replaced, not merged.
                    this.items.clear();
                    for (NewsItem add : newsItemArr) {
                        this.items.add(add);
                    }
                    AppBase.instance.addOverlay(this.items);
                    ObjectList objectList = this.items;
                    boolean z = true;
                    // Loading starts only when the list is non-empty and its last item is not
                    // marked loaded. An empty list, or one whose last item is already loaded, just
                    // records lastFetchTime; only the last item is checked.
                    if (objectList.size == 0 || ((NewsItem) objectList.elements[objectList.size - 1]).loaded) {
                        z = false;
                    }
                    if (z) {
                        // The new list is loaded from its first item.
                        this.nextIndex = 0;
                        this.state = 2;
                        dispatchEvent(1, null);
                    } else {
                        lastFetchTime = System.currentTimeMillis();
                    }
                    networkClient.removeListener(this);
                }
            } else {
                super.handleEvent(i, obj, obj2);
            }
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        // Once state is 3, the list is already built and nothing is redone.
        if (this.state != 3) {
            // Cached images can be filled in offline; only a missing one needs the network
            boolean missingImage = false;
            int size = this.items.size;
            for (int i = 0; i < size; i++) {
                NewsItem newsItem = (NewsItem) this.items.elements[i];
                if (newsItem.image == null) {
                    String str = newsItem.source;
                    if (str != null && str.indexOf(":") == -1) {
                        SpriteItem spriteItem = (SpriteItem) this.loader.cache.get(str);
                        if (spriteItem == null) {
                            missingImage = true;
                            break;
                        }
                        newsItem.image = spriteItem;
                    }
                }
            }
            if (missingImage && !Platform.isNetworkConnected()) {
                showTitledScreen(Base.NLS("Connection Failed"), false);
                return;
            }
            // Starts loading, or resumes it from nextIndex.
            showTitledScreen(Base.NLS("Retrieving Data..."), true);
            loadItems();
        }
    }

    /**
     * Items in the order received; loadItems shows them last first.
     */
    public final ObjectList items = new ObjectList(4);
    /**
     * Index of the item whose image is being fetched; loader event 2 writes into that item.
     */
    public int nextIndex;
    public ResponseHandler loader;
    /**
     * 2 while images load, 3 once the list is built; onShow reloads unless it is 3.
     */
    public int state;
    public LinearLayout2 padding;
    public LayoutParams headerStyle;
    public LayoutParams itemStyle;
    public LayoutParams imageStyle;
    public LayoutParams secondaryStyle;
    public LayoutParams metaStyle;
    public LayoutParams linkStyle;
    public Container layout;
    /**
     * Read only by refreshIfStale for its one-day check.
     */
    public long lastRefreshTime;
    /**
     * Time of the last completed load, set when loading finishes or is not needed.
     */
    public static long lastFetchTime;
    public static final NewsFeedScreen INSTANCE = new NewsFeedScreen();

    /**
     * Proceeds at most once a day: elapsed milliseconds divided by 1000 are compared with 86400.
     * For example, 90,000,000 ms gives 90,000 s, which passes. Because lastRefreshTime starts at
     * 0, the first call always proceeds.
     */
    public final void refreshIfStale() {
        long currentTimeMillis = System.currentTimeMillis();
        if ((currentTimeMillis - this.lastRefreshTime) / 1000L < 86400L) {
            return;
        }
        this.lastRefreshTime = currentTimeMillis;
        this.items.clear();
        AppBase.instance.addOverlay(this.items);
        // Loading restarts from index 0 only if addOverlay left items in the list.
        if (this.items.size != 0) {
            this.nextIndex = 0;
            this.state = 2;
            dispatchEvent(1, null);
        }
    }

    @Override
    public final void onItemChosen(int i) {
        // The id packs the item index above the low byte, as set in loadItems; for example, 0x302
        // selects item 3. The index is checked against size, so an id for a longer list is
        // ignored.
        if ((i & 255) == 2) {
            i >>= 8;
            ObjectList objectList = this.items;
            if (i < objectList.size) {
                dispatchEvent(2, (NewsItem) objectList.elements[i]);
            }
        } else if ((i & 255) == 1) {
            dispatchBack();
        }
    }

    /**
     * Does nothing unless state is 2.
     */
    public final void loadItems() {
        if (this.state == 2) {
            int size = this.items.size;
            // Fetches the next missing image; the loader's events resume this loop
            for (int i = this.nextIndex; i < size; i++) {
                NewsItem newsItem = (NewsItem) this.items.elements[i];
                String str = newsItem.source;
                // Items with no source, or with an image already, are skipped.
                if (str != null && newsItem.image == null) {
                    this.nextIndex = i;
                    ResponseHandler responseHandler = this.loader;
                    // A cache hit goes straight to event 2. A source containing ':' is fetched as
                    // a URL by an asynchronous UrlFetchTask whose listener is the loader. Other
                    // sources are loaded at once with Platform.loadImage, where null raises event
                    // 1. Each path returns after starting one fetch, so only one image is in
                    // flight.
                    if (responseHandler.cache.get(str) == null) {
                        if (str.indexOf(":") != -1) {
                            HttpRequest createGET = HttpRequest.createGET(str, null, 0);
                            HttpResponse httpResponse = new HttpResponse();
                            UrlFetchTask urlFetchTask = new UrlFetchTask(createGET, httpResponse);
                            urlFetchTask.addListener(responseHandler);
                            urlFetchTask.execute();
                            return;
                        }
                        SpriteItem loadImage = Platform.loadImage(str);
                        if (loadImage == null) {
                            responseHandler.dispatchEvent(1, str);
                            return;
                        }
                        responseHandler.cache.put(str, loadImage);
                    }
                    responseHandler.dispatchEvent(2, str);
                    return;
                }
            }
            // All images are handled. State 3 keeps onShow from reloading.
            this.nextIndex = size;
            this.state = 3;
            // Marking every item loaded makes a later event 8 whose last item is one of these skip
            // loading.
            for (int i = 0; i < size; i++) {
                NewsItem newsItem = (NewsItem) this.items.elements[i];
                if (!newsItem.loaded) {
                    newsItem.loaded = true;
                }
            }
            // Removes "Retrieving Data..." before the list is rebuilt into the stored container.
            popScreen();
            this.layout.removeAll();
            Container container = this.layout;
            Container scrollList = new ScrollList();
            scrollList.layout = new LinearLayout2(16, 2);
            container.addChild(scrollList);
            System.currentTimeMillis();
            // Walks backwards, so the last item received is shown at the top. No divider follows
            // item 0, which is the bottom entry.
            for (int i = this.items.size - 1; i >= 0; i--) {
                NewsItem newsItem = (NewsItem) this.items.elements[i];
                RootContainer rootContainer = new RootContainer();
                rootContainer.layout = this.padding;
                rootContainer.margins = this.itemStyle;
                scrollList.addChild(rootContainer);
                SpriteItem spriteItem = newsItem.image;
                if (spriteItem != null) {
                    ImageView imageView = new ImageView();
                    imageView.image = spriteItem;
                    imageView.margins = this.imageStyle;
                    rootContainer.addChild(imageView);
                }
                Container container2 = new Container();
                container2.layout = new LinearLayout2(0, 2);
                container2.margins = LayoutParams.withGravity(5, 3);
                Container container3 = new Container();
                container3.margins = this.secondaryStyle;
                container3.layout = new LinearLayout2(8, 1);
                String title = newsItem.title;
                TextMetrics textMetrics = AppBase.labelFont;
                MainMenuActivity.addTextItem(AppBase.iconSize, title, textMetrics, container3, this.linkStyle);
                // A link icon follows the title only when the item has a link.
                if (newsItem.linkUrl != null) {
                    ImageView imageView2 = new ImageView();
                    imageView2.image = SpriteItem.obtain(AppBase.fadeTimer);
                    imageView2.color = AppBase.shadowColor;
                    imageView2.margins = this.headerStyle;
                    container3.addChild(imageView2);
                }
                container2.addChild(container3);
                // A '|' in the body becomes a line break.
                String body = newsItem.body.replace('|', '\n');
                TextMetrics textMetrics2 = AppBase.captionFont;
                MainMenuActivity.addScrollingText(AppBase.separatorColor, body, textMetrics2, container2, this.metaStyle);
                rootContainer.addChild(container2);
                // Only linked items are tappable; the id (i << 8) | 2 is decoded by onItemChosen.
                if (newsItem.linkUrl != null) {
                    rootContainer.eventId = (i << 8) | 2;
                    rootContainer.addListener(this);
                }
                if (i > 0) {
                    Divider divider = new Divider();
                    divider.color = -2139062144;
                    scrollList.addChild(divider);
                }
            }
            this.layout.onResize();
            lastFetchTime = System.currentTimeMillis();
            // Flags the game state as changed after the loaded flags and fetch time are updated.
            Game.instance.unsavedChanges = true;
        }
    }

    @Override
    public final void ensureScreen() {
        super.ensureScreen();
        // One ResponseHandler is created lazily and shared, and this screen subscribes to its
        // events.
        if (ResponseHandler.instance == null) {
            ResponseHandler.instance = new ResponseHandler();
        }
        this.loader = ResponseHandler.instance;
        this.loader.addListener(this);
        this.headerStyle = MainMenuActivity.getBorderGraphic(1, 3);
        this.linkStyle = MainMenuActivity.getBorderGraphic(1, 4);
        this.padding = new LinearLayout2(10, 1);
        LayoutParams withGravity = new LayoutParams();
        this.itemStyle = withGravity;
        withGravity.gravityY = 5;
        withGravity.gravityX = 5;
        withGravity.maxWidth = 100;
        withGravity.widthMode = 1;
        this.imageStyle = LayoutParams.withGravity(1, 3);
        // secondaryStyle is the same object as headerStyle, so changing one changes both.
        this.secondaryStyle = this.headerStyle;
        withGravity = LayoutParams.withGravity(1, 3);
        this.metaStyle = withGravity;
        withGravity.paddingLeft = 8;
        withGravity.paddingRight = 8;
    }

    @Override
    public final void buildContent(FocusContainer focusContainer, Container container) {
        setBoxLayout(container, AppBase.textColor, AppBase.selectedColor, AppBase.dimColor, AppBase.selectedColor);
        // The container is kept because loadItems clears it and rebuilds the list into it.
        this.layout = container;
    }

    @Override
    public final void run() {
        // Called after Platform.addPending; continues the image loop.
        loadItems();
    }

    @Override
    public final void addExtraItems(FocusContainer focusContainer) {
        addHelpButton(focusContainer);
    }
}
