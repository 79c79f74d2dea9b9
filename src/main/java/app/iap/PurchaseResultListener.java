package app.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

import store.Transaction;

import billing.NetworkClient;
import billing.ScoreEntry;

import mojo.iap.PurchaseService;

/**
 * Reports the outcome of one purchase attempt for a single product id by looking through the owned
 * purchases that were queried after that attempt ended.
 */
public final class PurchaseResultListener implements NetworkClient {
    public final BillingPurchaseService billing;
    public final String productId;

    @Override // billing.NetworkClient
    public final void onPurchasesUpdated(ScoreEntry scoreEntry, List<Purchase> purchases) {
        boolean matched;
        BillingPurchaseService billingPurchaseService = this.billing;
        String expectedId = this.productId;
        billingPurchaseService.getClass();
        if (scoreEntry.responseCode == 0) {
            if (purchases != null) {
                Transaction[] transactions = billingPurchaseService.toTransactions(purchases);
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
        PurchaseService.purchaseFailed(expectedId);
    }

    public PurchaseResultListener(BillingPurchaseService billingPurchaseService, String productId) {
        this.billing = billingPurchaseService;
        this.productId = productId;
    }
}
