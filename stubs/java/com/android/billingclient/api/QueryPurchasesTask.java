// Stand-in for the Play Billing library's owned-purchases query: answers with the test purchases only.
package com.android.billingclient.api;

import java.util.List;
import java.util.concurrent.Callable;

public final class QueryPurchasesTask implements Callable<Object> {
    private final BillingClientImpl client;
    private final PurchasesResponseListener listener;

    public QueryPurchasesTask(BillingClientImpl client, String productType, PurchasesResponseListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Object call() {
        // productType is ignored here; the library returns only purchases of the queried type.
        final List<Purchase> owned = BillingClientImpl.ownedPurchases();
        client.callbackHandler().post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(BillingResults.OK, owned);
            }
        });
        return null;
    }
}
