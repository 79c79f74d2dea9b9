// Stand-in for the Play Billing library's PurchasesResponseListener (callback interface).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
