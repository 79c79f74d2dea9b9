// Stand-in for the Play Billing library's ConsumeParams.
package com.android.billingclient.api;

public final class ConsumeParams {
    public String purchaseToken;
}
