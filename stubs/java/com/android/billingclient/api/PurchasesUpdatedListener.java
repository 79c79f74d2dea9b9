// Stand-in for the Play Billing library's PurchasesUpdatedListener (callback interface).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchaseUpdate(BillingResult result, List<Purchase> purchases);
}
