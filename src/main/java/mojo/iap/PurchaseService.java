/*
 * Base for a billing backend: subclasses implement open, requestPurchase and requestRestore and
 * report back through the static callbacks. The constructor stores the newest instance in a static
 * field that every callback uses, so a service must exist before any callback arrives. Callbacks
 * dispatch only when hasAnyListener is true, and then queue the event with PendingEvent rather
 * than notifying listeners at once. Purchase results become single-record transaction updates.
 */
package mojo.iap;

import app.iap.PurchaseRecord;

import app.core.PendingEvent;

import mojo.EventDispatcher;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public abstract class PurchaseService extends EventDispatcher {
    public static final int EVENT_OPEN_FAILED = 1;
    public static final int EVENT_OPEN_COMPLETED = 2;
    public static final int EVENT_RESTORE_FAILED = 3;
    public static final int EVENT_RESTORE_COMPLETED = 4;
    public static final int EVENT_UPDATE_TRANSACTIONS = 5;
    public static final PurchaseRecord[] EMPTY_TRANSACTIONS = new PurchaseRecord[0];
    private static PurchaseService instance;
    
    /**
     * Set true only by openComplete and reported by isOpen; openFailed leaves it unchanged.
     */
    public boolean billingSupported;

    /**
     * Hands every event to PendingEvent.dispatchEventLater instead of calling listeners directly.
     */
    private static void dispatchDeferredEvent(EventDispatcher target, int type, Object eventData) {
        PendingEvent.dispatchEventLater(target, type, eventData);
    }
    
    public static void openComplete() {
        instance.billingSupported = true;
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_OPEN_COMPLETED, null);
        }
    }
    
    public static void openFailed() {
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_OPEN_FAILED, null);
        }
    }
    
    public static void purchaseCompleted(String productId) {
        if (instance.hasAnyListener()) {
            PurchaseRecord t = new PurchaseRecord(); 
            // purchaseCompleted records state 0 and purchaseFailed state 1, and both are delivered
            // as EVENT_UPDATE_TRANSACTIONS.
            t.state = 0;
            t.productId = productId;
            System.currentTimeMillis();
            updateTransactions(new PurchaseRecord[] { t });
        }
    }
    
    public static void purchaseFailed(String productId) {
        if (instance.hasAnyListener()) {
            PurchaseRecord t = new PurchaseRecord();
            t.state = 1;
            t.productId = productId;
            updateTransactions(new PurchaseRecord[] { t });
        }
    }
    
    public static void restoreComplete(PurchaseRecord[] transactions) {
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_RESTORE_COMPLETED, transactions);
        }
    }
    
    public static void restoreCompleteEmpty() {
        // Listeners get the shared empty array rather than null.
        restoreComplete(EMPTY_TRANSACTIONS);
    }
    
    public static void restoreFailed() {
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_RESTORE_FAILED, null);
        }
    }

    public static void updateTransactions(PurchaseRecord[] transactions) {
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTIONS, transactions);
        }
    }
    
    public PurchaseService() {
        // Each new service replaces the previous one as the target of all static callbacks.
        instance = this;
    }
    
    public boolean canMakePayments() {
        // Subclasses may override this; the base always allows payments.
        return true;
    }

    public abstract void open();
    
    public abstract void requestPurchase(String productId);
    
    public abstract void requestRestore();

    public final boolean isOpen() {
        return billingSupported;
    }
}
