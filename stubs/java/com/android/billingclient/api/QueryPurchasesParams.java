// Stand-in for the Play Billing library's QueryPurchasesParams.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public String productType;
}
