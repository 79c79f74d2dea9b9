// Stand-in for the Play Billing library's runnable that hands a failed launch to the
// purchases-updated listener.
package com.android.billingclient.api;

public final class ResultPoster implements Runnable {
    private final BillingClientImpl client;
    private final BillingResult result;

    public ResultPoster(BillingClientImpl client, BillingResult result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public void run() {
        client.purchasesUpdatedListener.onPurchaseUpdate(result, null);
    }
}
