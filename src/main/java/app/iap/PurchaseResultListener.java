/*
 * Decides the outcome of a purchase the store answered with response code 7 by checking the owned
 * in-app purchases for one product id. BillingPurchaseService creates it with itself and the
 * pending id and passes it as the listener of a purchases query; on a zero response the purchases
 * go through toTransactions, which also consumes or acknowledges them, and the product is reported
 * completed if any record carries its id, or failed otherwise.
 */
package app.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

import mojo.iap.PurchaseService;

public final class PurchaseResultListener implements PurchasesResponseListener {
    public final BillingPurchaseService billing;
    public final String productId;

    @Override // com.android.billingclient.api.PurchasesResponseListener
    public final void onPurchasesUpdated(BillingResult scoreEntry, List<Purchase> purchases) {
        boolean matched;
        BillingPurchaseService billingPurchaseService = this.billing;
        String expectedId = this.productId;
        billingPurchaseService.getClass();
        if (scoreEntry.responseCode == 0) {
            if (purchases != null) {
                PurchaseRecord[] transactions = billingPurchaseService.toTransactions(purchases);
                int length = transactions.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        matched = false;
                        break;
                    } else if (expectedId.equals(transactions[i].productId)) {
                        matched = true;
                        break;
                    } else {
                        i++;
                    }
                }
                if (matched) {
                    PurchaseService.purchaseCompleted(expectedId);
                    return;
                }
            }
        }
        // A non-zero code, a null list or no matching record all report the expected product as
        // failed.
        PurchaseService.purchaseFailed(expectedId);
    }

    public PurchaseResultListener(BillingPurchaseService billingPurchaseService, String productId) {
        this.billing = billingPurchaseService;
        this.productId = productId;
    }
}
