/*
 * Runs a profile screen where the player changes a cloud username and, when a signature verifier
 * exists, redeems a promocode. Edits arrive as TextInput events in handleEvent and are held in
 * pendingName or pendingCode. syncPending sends them through the shared CloudClient once it is
 * open, and the client's result events come back to handleEvent, which shows them as titled
 * messages. onShow registers this screen as a CloudClient listener and onHide removes it, so
 * client events reach it only while it is shown.
 */
package app.cloud;

import mojo.Activity;
import mojo.Base;
import mojo.FadeTransition;
import mojo.Game;
import mojo.Platform;
import mojo.iap.PurchaseService;
import widgets.Container;
import widgets.Divider;
import widgets.FocusContainer;
import widgets.LayoutParams;
import widgets.LinearLayout2;
import widgets.ScrollList;
import widgets.Widget;

public final class AccountScreen extends MainMenuActivity {
    @Override
    public final void handleEvent(int eventId, Object src, Object msg) {
        // A menuHolder event pops the titled message; when the client is still not open, the
        // activity is also suspended.
        if (src == this.menuHolder) {
            popScreen();
            if (!CloudClient.instance.isOpen()) {
                suspendActivity();
            }
        } else {
            CloudClient networkClient = CloudClient.instance;
            if (src == networkClient) {
                String text;
                // CloudClient codes handled here: 1 is a failed connection, 2 an opened connection
                // (which retries pending work), 9 and 10 are promocode results, 11 a refused name
                // and 12 an accepted name.
                switch (eventId) {
                    case 1:
                        showTitledScreen(Base.NLS("Connection Failed"), false);
                        return;
                    case 2:
                        popScreen();
                        syncPending();
                        return;
                    case 9:
                        text = Base.NLS("Cannot Redeem Promocode");
                        break;
                    case 10:
                        // msg is joined by string concatenation on a new line, so a null msg shows
                        // as the text "null".
                        text = Base.NLS("Promocode Accepted") + "\n" + msg;
                        break;
                    case 11:
                        // The field is rewritten from the client's userName, so the rejected entry
                        // is not left on display.
                        this.nameField.setValue(networkClient.userName);
                        text = Base.NLS("This username is not available");
                        break;
                    case 12:
                        this.nameField.setValue(networkClient.userName);
                        popScreen();
                        return;
                    default:
                        return;
                }
                showTitledScreen(text, false);
            } else if (src instanceof InputBase) {
                // kind tells the two fields apart (1 is nameField, 3 is promoField, set in
                // buildContent); eventId 1 is a tap carrying the current value, and any other
                // eventId carries submitted text.
                switch (((InputBase) src).kind) {
                    case 1:
                        if (eventId == 1) {
                            // Copying the current name into hint makes the prompt open pre-filled
                            // with it, and TextInput then drops a submission left unchanged.
                            this.nameField.hint = Platform.toStringSafe(msg);
                            return;
                        }
                        // Resubmitting the name the client already has sends no request.
                        if (Platform.equalsSafe(networkClient.userName, msg)) {
                            return;
                        }
                        // Kept even when this screen is not current, so syncPending sends it on
                        // the next onShow.
                        this.pendingName = (String) msg;
                        // While a fade runs, Game.instance.screen is the transition itself, so the
                        // target screen is read from its nextScreen.
                        Activity activity = Game.instance.screen;
                        FadeTransition fadeTransition = Game.transition;
                        // Only submit while this screen is the current one
                        if ((activity == fadeTransition ? fadeTransition.nextScreen : activity) != this) {
                            return;
                        }
                        break;
                    case 3:
                        if (eventId == 1) {
                            // Clearing the hint makes the prompt open empty instead of showing the
                            // "Enter the code" placeholder value.
                            this.promoField.hint = "";
                            return;
                        }
                        this.pendingCode = (String) msg;
                        Activity activity2 = Game.instance.screen;
                        FadeTransition fadeTransition2 = Game.transition;
                        if ((activity2 == fadeTransition2 ? fadeTransition2.nextScreen : activity2) != this) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                syncPending();
            } else if (src instanceof Widget) {
                // Other widgets, such as menu buttons, pass their eventId on to onItemChosen.
                onItemChosen(((Widget) src).eventId);
            }
        }
    }

    @Override
    public final void onHide() {
        // Undoes the addListener made in onShow.
        CloudClient.instance.removeListener(this);
        super.onHide();
    }

    @Override
    public final void onShow() {
        super.onShow();
        // popScreen clears any message left from an earlier visit, and the listener is added
        // before syncPending so that events from open() or sendRequest reach this screen.
        popScreen();
        CloudClient.instance.addListener(this);
        syncPending();
    }

    /**
     * Takes at most one step per call: it opens the connection, or sends the pending name, or
     * sends the pending code, or refreshes the name field. With both values pending, the name is
     * sent and the code waits for a later call.
     */
    public final void syncPending() {
        String code;
        CloudClient networkClient = CloudClient.instance;
        if (!networkClient.isOpen()) {
            // Opening is tried only when the device reports a network; otherwise the failure
            // message is shown and the pending values are kept.
            if (Platform.isNetworkConnected()) {
                showTitledScreen(Base.NLS("Connecting..."), true);
                networkClient.open();
                return;
            }
            showTitledScreen(Base.NLS("Connection Failed"), false);
        } else if (this.pendingName != null) {
            showTitledScreen(Base.NLS("Updating Profile..."), true);
            networkClient = CloudClient.instance;
            code = this.pendingName;
            // If the client is not open, event 11 is raised locally, so handleEvent shows the same
            // message as for a refused name.
            if (networkClient.isOpen()) {
                String[] strArr = CloudClient.paramBuffer;
                String[] strArr2 = strArr;
                strArr2[0] = "name";
                strArr2[1] = code;
                // The client keeps the requested name while the request is in flight.
                networkClient.pendingName = code;
                networkClient.sendRequest(2, 2, "/me/agent", strArr2, 1);
            } else {
                networkClient.dispatchEvent(11, null);
            }
            // Cleared whether the request was sent or refused, so a refused name is not sent again
            // on its own.
            this.pendingName = null;
        } else if (this.pendingCode != null) {
            showTitledScreen(Base.NLS("Redeeming..."), true);
            CloudClient networkClient2 = CloudClient.instance;
            code = this.pendingCode;
            PurchaseService service;
            // Redeeming needs both an open client and an open purchase service; when either is
            // missing, event 9 is raised locally and shows "Cannot Redeem Promocode".
            if (networkClient2.isOpen() && (service = Platform.getSignatureVerifier()) != null && service.isOpen()) {
                String[] strArr3 = CloudClient.paramBuffer;
                String[] strArr4 = strArr3;
                strArr4[0] = "code";
                strArr4[1] = code;
                networkClient2.sendRequest(4, 0, "/me/redeem", strArr4, 1);
            } else {
                networkClient2.dispatchEvent(9, null);
            }
            this.pendingCode = null;
        } else {
            // With nothing pending, the field shows the client's current name in place of the "-"
            // set in buildContent.
            this.nameField.setValue(CloudClient.instance.userName);
        }
    }

    @Override
    public final void onItemChosen(int i) {
        // The low 8 bits of the item id choose the action, and 1 means back.
        if ((i & 255) == 1) {
            dispatchBack();
        }
    }

    @Override
    public final void buildContent(FocusContainer focusContainer, Container container) {
        // Builds a scroll list with a "PROFILE" heading and the username field. Only when a
        // signature verifier exists does it add a divider and the promocode field, so promoField
        // stays null otherwise.
        int height = percentOfWidth(AppBase.pressDelay);
        setBoxLayout(container, AppBase.maxItems, height, AppBase.repeatDelay, height);
        this.nameField = new TextInput();
        this.nameField.kind = 1;
        this.nameField.enabled = true;
        this.nameField.text = Base.NLS("Username");
        this.nameField.setValue("-");
        TextInput textInput = this.nameField;
        // Usernames are limited to 20 characters and promocodes to 12.
        textInput.maxLength = 20;
        textInput.addListener(this);
        ScrollList scrollList = new ScrollList();
        scrollList.layout = new LinearLayout2(8, 2);
        container.addChild(scrollList);
        LayoutParams layoutParams = new LayoutParams();
        layoutParams.gravityY = 3;
        layoutParams.gravityX = 1;
        layoutParams.paddingRight = 8;
        MainMenuActivity.addTextItem(AppBase.animSpeed, Base.NLS("PROFILE"), AppBase.highlightFont, scrollList, layoutParams);
        TextInput textInput2 = this.nameField;
        // owner is set before buildUi because TextInput uses it when opening its dialog.
        textInput2.owner = this;
        textInput2.buildUi(scrollList);
        addFocusItem(this.nameField.inputElement);
        if (Platform.getSignatureVerifier() != null) {
            Divider divider = new Divider();
            divider.color = -2139062144;
            scrollList.addChild(divider);
            this.promoField = new TextInput();
            this.promoField.kind = 3;
            this.promoField.enabled = true;
            this.promoField.text = Base.NLS("Redeem Promocode");
            this.promoField.setValue(Base.NLS("Enter the code"));
            textInput = this.promoField;
            textInput.maxLength = 12;
            textInput.addListener(this);
            textInput = this.promoField;
            textInput.owner = this;
            textInput.buildUi(scrollList);
            addFocusItem(this.promoField.inputElement);
        }
    }

    @Override
    public final void addExtraItems(FocusContainer focusContainer) {
        addHelpButton(focusContainer);
    }

    public TextInput nameField;
    public TextInput promoField;
    public String pendingCode;
    public String pendingName;
    /**
     * The single shared screen, created in the static block.
     */
    public static AccountScreen instance;

    static {
        instance = new AccountScreen();
    }
}
