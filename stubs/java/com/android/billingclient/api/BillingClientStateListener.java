// Stand-in for the Play Billing library's BillingClientStateListener (callback interface).
package com.android.billingclient.api;

/**
 * Lacks onBillingServiceDisconnected, which the library's listener also declares.
 */
public interface BillingClientStateListener {
    void queryProductDetails(BillingResult result);
}
