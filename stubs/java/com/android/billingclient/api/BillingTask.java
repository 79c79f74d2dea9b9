// Stand-in for two Play Billing library calls: kind 1 acknowledges a purchase (nothing to keep
// here), kind 0 asks for a plain buy intent (answered like LaunchTask).
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class BillingTask implements Callable<Object> {
    private final BillingClientImpl client;
    private final String productId;

    public BillingTask(BillingClientImpl client, AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener, int kind) {
        this.client = client;
        this.productId = null;
    }

    public BillingTask(BillingClientImpl client, String productId, String productType, int kind) {
        this.client = client;
        this.productId = productId;
    }

    @Override
    public Object call() {
        return productId == null ? null : client.buy(productId);
    }
}
