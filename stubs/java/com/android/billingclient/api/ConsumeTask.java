// Stand-in for the Play Billing library's consume call: a consumed purchase is no longer owned.
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class ConsumeTask implements Callable<Object> {
    private final ConsumeParams params;

    public ConsumeTask(BillingClientImpl client, ConsumeParams params, ConsumeResponseListener listener) {
        this.params = params;
    }

    @Override
    public Object call() {
        BillingClientImpl.consume(params.purchaseToken);
        return null;
    }
}
