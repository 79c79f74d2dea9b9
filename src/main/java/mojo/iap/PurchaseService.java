package mojo.iap;

import billing.Transaction;

import events.EventQueue;

import mojo.EventDispatcher;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * The static callbacks go to the most recently constructed instance. Calling one before any
 * instance exists throws a NullPointerException.
 */
@Keep
@KeepClassMembers
public abstract class PurchaseService extends EventDispatcher {
    public static final int EVENT_OPEN_FAILED = 1;
    public static final int EVENT_OPEN_COMPLETED = 2;
    public static final int EVENT_RESTORE_FAILED = 3;
    public static final int EVENT_RESTORE_COMPLETED = 4;
    public static final int EVENT_UPDATE_TRANSACTIONS = 5;
    public static final Transaction[] EMPTY_TRANSACTIONS = new Transaction[0];
    private static PurchaseService instance;
    
    public boolean billingSupported;

    /**
     * Hands every event to EventQueue.dispatchEventLater instead of calling listeners directly.
     */
    private static void dispatchDeferredEvent(EventDispatcher target, int type, Object eventData) {
        EventQueue.dispatchEventLater(target, type, eventData);
    }
    
    public static void openComplete() {
        // Recorded even when nobody listens, so isOpen still reports true.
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
        // With no listeners the result is dropped, not stored for later.
        if (instance.hasAnyListener()) {
            Transaction t = new Transaction(); 
            // State 0 marks a completed purchase here, and 1 marks a failed one.
            t.state = 0;
            t.id = productId;
            System.currentTimeMillis();
            updateTransactions(new Transaction[] { t });
        }
    }
    
    public static void purchaseFailed(String productId) {
        if (instance.hasAnyListener()) {
            Transaction t = new Transaction();
            t.state = 1;
            t.id = productId;
            updateTransactions(new Transaction[] { t });
        }
    }
    
    public static void restoreComplete(Transaction[] transactions) {
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_RESTORE_COMPLETED, transactions);
        }
    }
    
    public static void restoreCompleteEmpty() {
        // Passes a shared empty array, so listeners never receive null for the transactions.
        restoreComplete(EMPTY_TRANSACTIONS);
    }
    
    public static void restoreFailed() {
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_RESTORE_FAILED, null);
        }
    }

    public static void updateTransactions(Transaction[] transactions) {
        if (instance.hasAnyListener()) {
            dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTIONS, transactions);
        }
    }
    
    public PurchaseService() {
        // Each construction replaces the static instance that all callbacks use.
        instance = this;
    }
    
    /**
     * Returns true by default. Subclasses may override it.
     */
    public boolean canMakePayments() {
        return true;
    }

    public abstract void open();
    
    public abstract void requestPurchase(String productId);
    
    public abstract void requestRestore();

    public final boolean isOpen() {
        return billingSupported;
    }
}
