// Stand-in for the Play Billing library's buy-intent request: answers with the response bundle.
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class LaunchTask implements Callable<Object> {
    private final BillingClientImpl client;
    private final String productId;

    public LaunchTask(BillingClientImpl client, int requestVersion, String productId, String productType, BillingFlowParams params, Bundle extras) {
        this.client = client;
        this.productId = productId;
    }

    @Override
    public Object call() {
        return client.buy(productId);
    }
}
