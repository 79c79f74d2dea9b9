/*
 * Plain data holder with no methods; nothing here checks either field.
 */
package app.iap;

/**
 * One purchase result handed to PurchaseService listeners (events 4 and 5).
 */
public final class PurchaseRecord {
    public String productId;
    /** 0 completed, 1 failed. */
    public int state;
}
