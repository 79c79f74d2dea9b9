// Stand-in for the Play Billing library's timeout answer of a purchases query (kind 0) or an
// acknowledge (kind 2, no answer needed here).
package com.android.billingclient.api;

public final class ListenerTimeout implements Runnable {
    private final int kind;
    private final Object listener;

    public ListenerTimeout(int kind, Object listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ((PurchasesResponseListener) listener).onPurchasesUpdated(BillingResults.SERVICE_TIMEOUT, ImmutableList.EMPTY);
        }
    }
}
