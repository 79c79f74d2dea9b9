/*
 * Offers an upgrade out of trial mode. Text lines read in render become a header and scrolling
 * paragraphs, with a cancel and a confirm button below. Confirming checks for the "trial" product
 * and a store able to take payments, keeps the store id in pendingProduct, and run sends it as a
 * purchase request. Results arrive through handleEvent from the PurchaseService, which this screen
 * listens to between onShow and onHide. A successful record ends trial mode and, while a request
 * is pending, shows a thank-you or failure message.
 */
package app.cloud;

import app.core.StringUtils;
import app.text.layout.TextMetrics;
import app.iap.PurchaseRecord;
import mojo.Base;
import mojo.DataReader;
import mojo.Game;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import widgets.Container;
import widgets.FocusContainer;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.RootContainer;

public final class TrialUpgradeScreen extends MainMenuActivity {

    /**
     * Store id of a purchase started from this screen; null when none is pending, and handleEvent
     * shows a result message only while it is set.
     */
    public String pendingProduct;

    /**
     * Localized page text; element 0 is the header, so buildContent needs at least one entry.
     */
    public String[] lines;

    @Override
    public void render(DataReader dr) {
        lines = Base.NLS(dr.readStringArray());
    }

    @Override
    public void buildContent(FocusContainer pane, Container grid) {

        int contentW = AppBase.menuWidth;
        int contentH = percentOfWidth(AppBase.hintText);
        setBoxLayout(grid, contentW, contentH, 96, contentH);
        RootContainer menu = new RootContainer();
        menu.eventId = 1;
        menu.margins = LayoutParams.FILL;
        menu.addListener(this);
        grid.addChild(menu);
        menu.layout = new LinearLayout2(AppBase.tickStep, 2);

        LayoutParams labelLp = getBorderGraphic(0, 3);
        LayoutParams desLp = getBorderGraphic(1, 3);
        TextMetrics desFont = AppBase.headerFont;
        TextMetrics labelFont = AppBase.disabledFont;

        // Page Header
        //
        addTextItem(AppBase.frameCount, lines[0], labelFont, menu, labelLp);
        // The remaining lines become scrolling text; blank lines are skipped rather than leaving
        // empty gaps.
        for (int i=1, len=lines.length; i < len; ++i) {
            String s = lines[i];
            if (!StringUtils.isBlank(s)) {
                addScrollingText(AppBase.frameRate, lines[i],desFont, menu, desLp);
            }
        }
    }

    @Override
    public void addExtraItems(FocusContainer pane) {
        // Button ids 2 and 1 are the ids that onItemChosen switches on.
        addButton(pane, 2, Base.NLS("NO"), null, 0xcccccccc); // cancel button
        addCommandButton(pane, 1, Base.NLS("YEP!"), null);
    }

    @Override
    public void onItemChosen(int id) {
        // Only the low byte of the id selects the action.
        switch (id&0xff) {
            case 1: {
                // Purchase Dialog
                //
                Product p = Product.findById("trial");
                PurchaseService store = Platform.getSignatureVerifier();
                // Any missing piece (no product, no store, or payments disabled) shows an
                // unavailable message instead of sending a request.
                if (p == null || store == null || !store.canMakePayments()) {
                    showTitledScreen(Base.NLS("Service Unavailable"),false);
                } else {
                    // Send purchase request
                    showTitledScreen(Base.NLS("Requesting Purchase..."),true);
                    // Saved before addPending because run reads it when sending the request.
                    pendingProduct = p.storeId;
                    Platform.addPending(this);
                }
                break;
            }
            case 2: {
                // Cancel Button
                //
                dispatchBack();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onHide() {
        // Clearing it stops later purchase events from showing messages on a hidden screen;
        // removing the listener pairs with the addListener in onShow.
        pendingProduct = null;
        Platform.getSignatureVerifier().removeListener(this);
        super.onHide();
    }

    @Override
    public void run() {
        // Request Purchase
        PurchaseService store = Platform.getSignatureVerifier();
        // Sends whatever pendingProduct holds at call time.
        store.requestPurchase(pendingProduct);
    }

    @Override
    public void handleEvent(int eventId, Object target, Object data) {
        if (target == menuHolder) {
            suspendActivity();
            return;
        }
        else if (target instanceof PurchaseService) {
            // Product Intent Result
            //
            if (eventId == 5) {
                Product p = Product.findById("trial");
                PurchaseRecord result = null;
                PurchaseRecord[] records = (PurchaseRecord[])data;
                if (p != null) {
                    String id = p.storeId;
                    for (int i=0; i < records.length; ++i) {
                        PurchaseRecord r = records[i];
                        if (Platform.equalsSafe(id, r.productId)
                                || Platform.equalsSafe("trial", r.productId)) {
                            result = r;
                            break;
                        }
                    }
                }

                if (result != null) {
                    // State 0 marks success, and only then is trial mode turned off through
                    // onKeyEvent.
                    boolean success = result.state == 0;
                    if (success) {
                        Game.instance.onKeyEvent(AppBase.trialMode, false);
                    }
                    // The message appears only for a request made from this screen, so records
                    // arriving without one change trial mode silently.
                    if (pendingProduct != null) {
                        String s = Base.NLS(success ? "Thank you for your support!" : "Purchase Failed");
                        showTitledScreen(s, false);
                    }
                }
            }
        }
        else {
            super.handleEvent(eventId, target, data);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        popScreen();
        // The listener is added after popScreen so this screen receives purchase events while
        // visible.
        Platform.getSignatureVerifier().addListener(this);
    }
}
