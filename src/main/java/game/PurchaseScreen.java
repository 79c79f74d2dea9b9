/*
 * Shows the shop and carries out purchases. render reads two heading strings and the product list
 * into ProductButtons. buildContent lays the buttons out and gives each its labels and an event id
 * that carries its array index. onShow refreshes titles, ownership and prices, then opens the
 * purchase service. Choosing an unowned product records its store id and queues this screen
 * through Platform.addPending; run then requests the purchase. The service's result event either
 * suspends the screen or shows a failure, and onHide drops the pending product and the service
 * listener.
 */
package game;

import app.cloud.AppBase;
import app.cloud.MainMenuActivity;
import app.core.IntBuffer;
import app.iap.BillingPurchaseService;
import app.iap.PurchaseRecord;
import app.text.layout.TextMetrics;
import mojo.Base;
import mojo.DataReader;
import mojo.EventDispatcher;
import mojo.Platform;
import mojo.SpriteItem;
import mojo.iap.Product;
import widgets.Container;
import widgets.FocusContainer;
import widgets.LayoutParams;
import widgets.LinearLayout2;

/*
 * Shop screen: lists the store products and runs the purchase flow through
 * the platform's purchase service.
 */
public final class PurchaseScreen extends MainMenuActivity {

    public int rowCount;
    public String productIdA;
    public String productIdB;
    public TiledBackground backScreen;
    /**
     * Filled by render. buildContent and onShow read it, so render must run first.
     */
    public ProductButton[] products;
    /**
     * Store id of the product being bought. While set, a tap on the message overlay returns to the
     * shop instead of suspending the screen.
     */
    public String pendingProduct;
    /**
     * Fetched from the platform on the first networked onShow and kept across later shows.
     */
    public BillingPurchaseService paymentService;

    @Override
    public final void addExtraItems(FocusContainer out) {
        addHelpButton(out);
    }

    @Override
    public final void buildContent(FocusContainer panel, Container root) {
        /*
         * Two title lines, then a row holding one button per product.
         */
        setBoxLayout(root, 0x28, 0, 0, 0);
        root.layout = new LinearLayout2(8, 2);

        LayoutParams sep;
        LayoutParams wrapDiv;

        TextMetrics primary = TextMetrics.registry[0];
        TextMetrics secondary = TextMetrics.registry[3];

        wrapDiv = getBorderGraphic(0, 3);

        // Heading strings read by render, shown in the secondary font and then the primary font.
        addTextItem(-1, productIdA, secondary, root, wrapDiv);

        addTextItem(-1, productIdB, primary, root, wrapDiv);

        sep = new LayoutParams();
        sep.paddingLeft = sep.paddingRight = 0x24;

        Container popupContainer = new Container();
        LinearLayout2 layout = new LinearLayout2(70, 1);
        popupContainer.layout = layout;
        popupContainer.margins = sep;
        root.addChild(popupContainer);

        for (int i = 0; i < products.length; i++) {
            ProductButton product = this.products[i];
            product.clickable = true;

            product.icon = SpriteItem.obtain(product.iconId);

            product.titleLabel = AppBase.disabledFont.createBuilder();
            product.titleLabel.setColor(product.tintColor);

            product.descriptionLabel = AppBase.iconFont.createBuilder();
            product.descriptionLabel.setColor(product.tintColor);

            product.priceLabelOwned = AppBase.disabledFont.createBuilder();
            product.priceLabelUnavailable = TextMetrics.registry[4].createBuilder();

            // Starts on the first price builder; onShow may switch it once the store price is
            // known.
            product.priceLabel = product.priceLabelOwned;

            // Packs the array index above a low byte of 2, so index 3 gives 0x302; onItemChosen
            // splits it back into command 2 and index 3.
            product.eventId = (i << 8) | 2;
            product.addListener(this);
            popupContainer.addChild(product);
        }
    }

    @Override
    public final void handleEvent(int event, Object src, Object data) {
        if (src == menuHolder) {
            if (pendingProduct != null) {
                popScreen();
            } else {
                suspendActivity();
            }
        } else if (src == paymentService) {
            switch (event) {
                case 1:
                    showTitledScreen(Base.NLS("Service Unavailable"), false);
                    break;

                case 2:
                    popScreen();
                    break;

                case 5: {
                    /*
                     * Locate our pendingProduct in the records list; only a
                     * record with state 0 counts as success. Otherwise show
                     * the failure dialog ("Purchase Failed").
                     */
                    PurchaseRecord[] records = (PurchaseRecord[]) data;
                    String wanted = pendingProduct;

                    if (wanted != null) {
                        PurchaseRecord record = null;
                        // record is reset to null after each miss, so it is non-null after the
                        // loop only when a matching id was found.
                        for (int i = 0; i < records.length; i++) {
                            record = records[i];
                            if (Platform.equalsSafe(wanted, record.productId)) {
                                break;
                            }
                            record = null;
                        }

                        if (record != null && record.state == 0) {
                            suspendActivity();
                        } else {
                            showTitledScreen(Base.NLS("Purchase Failed"), false);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

        } else {
            super.handleEvent(event, src, data);
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        popScreen();

        for (int i = 0; i < products.length; i++) {
            ProductButton product = products[i];

            // lazily load upgrade titles
            if (product.titleDirty) {
                String text = product.titleText;
                // titleDirty stays true while titleText is null, so a product without a title is
                // checked again on every show.
                if (text != null) {
                    product.titleDirty = false;
                    product.titleLabel.layoutString(16, text);
                }
            }

            // lazily load upgrade descriptions
            if (product.descriptionDirty) {
                product.descriptionDirty = false;
                product.descriptionLabel.layoutString(16, product.descriptionText);
            }

            int u = product.productIndex;
            // Only product indices 7 and 8 take ownership from a bit of unlockedFlags, so index 7
            // tests 0x80; other products keep their owned value.
            if (u == 7 || u == 8) {
                product.owned = ((1 << u) & GameScreen2.instance.unlockedFlags) != 0;
            }
        }

        for (int i = 0; i < products.length; i++) {
            ProductButton itemx = products[i];

            Product productx = Product.findById(itemx.productKey);
            // Products the store does not list keep the price label they already have.
            if (productx == null) {
                continue;
            }

            String storePrice = productx.price;
            // Labels are rebuilt only when the store price differs from the one shown last.
            if (!Platform.equalsSafe(itemx.currentPrice, storePrice)) {
                // Recreates the builders when they are missing, so a price can be laid out even if
                // buildContent has not made them.
                if (itemx.priceLabelOwned == null) {
                    itemx.priceLabelOwned = AppBase.disabledFont.createBuilder();
                    itemx.priceLabelUnavailable = TextMetrics.registry[4].createBuilder();
                }

                itemx.priceLabel = itemx.priceLabelOwned;
                itemx.currentPrice = storePrice;

                /*
                 * Use the first price label when its font accepts the price
                 * text, the second one otherwise.
                 */
                TextMetrics metrics = itemx.priceLabel.metrics;
                IntBuffer chars = TextMetrics.charBuffer;
                chars.length = 0;
                chars.append(storePrice);
                itemx.priceLabel = metrics.canBreakAt(chars.chars, chars.length) ? itemx.priceLabelOwned
                        : itemx.priceLabelUnavailable;
                // A null store price is laid out as empty text.
                if (storePrice == null) {
                    storePrice = "";
                }

                itemx.priceLabel.layoutString(0, storePrice);
            }
        }

        String message;

        // With no network, or when the platform gives no service, a message replaces the shop.
        // Otherwise the screen listens to the service and opens it if it is closed, showing a
        // connecting message meanwhile.
        if (!Platform.isNetworkConnected()) {
            message = "Connection Failed";
        } else {
            BillingPurchaseService sessionx = paymentService;
            if (sessionx == null) {
                paymentService = sessionx = Platform.getSignatureVerifier();
            }

            if (sessionx != null) {
                sessionx.addListener(this);
                if (!paymentService.isOpen()) {
                    showTitledScreen(Base.NLS("Connecting..."), true);
                    paymentService.open();
                }
                return;
            }
            message = "Service Unavailable";
        }

        showTitledScreen(Base.NLS(message), false);
    }

    @Override
    public final void renderScene() {
        backScreen.draw();
    }

    /*
     * Requests the purchase of the pending product.
     */
    @Override
    public final void run() {
        // Fetches the service from the platform again instead of using paymentService.
        Platform.getSignatureVerifier().requestPurchase(pendingProduct);
    }

    @Override
    public final void render(DataReader in) {
        // Stream order is two heading strings and a third string that is translated and discarded.
        // Then come a count and, per product, the index byte, key, title, description, icon id and
        // color.
        productIdA = Base.NLS(in.readString());
        productIdB = Base.NLS(in.readString());
        Base.NLS(in.readString());

        final int count = in.readIndex();
        products = new ProductButton[count];

        for (int i = 0; i < count; i++) {
            ProductButton item = new ProductButton();

            item.productIndex = in.readByte();
            item.productKey = in.readString();

            item.titleText = Base.NLS(in.readString());
            item.descriptionText = Base.NLS(in.readString());

            item.iconId = in.readIndex();
            // Forces full alpha whatever the stream holds, so 0x336699 becomes 0xFF336699.
            item.tintColor = 0xFF000000 | in.readInt();
            item.displayText = item.descriptionText;
            item.titleDirty = item.descriptionDirty = true;

            String text = item.titleText;
            // Blank titles become null, so paint skips the title line.
            if (text == null || text.trim().length() == 0) {
                item.titleText = null;
            }
            products[i] = item;
        }
    }

    /*
     * Handles the screen's buttons: back, or the purchase of the chosen
     * product.
     */
    @Override
    public final void onItemChosen(int id) {
        // The low byte is the command and the rest is the product index, as packed in
        // buildContent.
        int command = id & 0xFF;
        switch (command) {
            default:
                break;

            case 1:
                dispatchBack();
                break;

            case 2:
                ProductButton item = products[id >> 8];
                if (item.owned) {
                    // purchase already completed
                    break;
                }

                Product productx = Product.findById(item.productKey);
                if (productx == null) {
                    break;
                }

                // Stores the store id, not productKey, because the result handler compares
                // purchase records against this value.
                pendingProduct = productx.storeId;
                if (paymentService == null || !paymentService.canMakePayments()) {
                    showTitledScreen(Base.NLS("Service Unavailable"), false);
                } else {
                    showTitledScreen(Base.NLS("Requesting Purchase..."), true);
                    // The purchase is requested later by run, not here.
                    Platform.addPending(this);
                }
                break;
        }
    }

    @Override
    public final void onHide() {
        pendingProduct = null;
        EventDispatcher s = paymentService;
        if (s != null) {
            s.removeListener(this);
        }
        super.onHide();
    }

    /**
     * Matches on productKey and returns the product's productIndex rather than its array position;
     * returns -1 when no product matches.
     */
    public final int indexOfProduct(String productId) {
        String id = productId;
        for (int i = 0; i < products.length; i++) {
            ProductButton item = products[i];
            if (Platform.equalsSafe(id, item.productKey)) {
                return item.productIndex;
            }
        }
        return -1;
    }
}
