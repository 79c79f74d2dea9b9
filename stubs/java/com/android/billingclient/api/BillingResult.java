// Stand-in for the Play Billing library's BillingResult: a response code (0 OK, 1 user canceled,
// 7 already owned, -1 not connected ...) and a debug message.
package com.android.billingclient.api;

public final class BillingResult {
    public int responseCode;
    public String debugMessage;
}
