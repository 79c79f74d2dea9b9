// Stand-in for the Play Billing library's table of fixed BillingResults.
package com.android.billingclient.api;

public final class BillingResults {
    public static final BillingResult OK = of(0, "");
    public static final BillingResult NOT_CONNECTED = of(-1, "Service not connected.");
    public static final BillingResult PRODUCT_DETAILS_UNSUPPORTED = of(-2, "Product details are not supported.");
    public static final BillingResult INVALID_PRODUCT_TYPE = of(5, "Invalid product type.");
    public static final BillingResult DEFAULT_RESULT = of(0, "");
    public static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = of(-2, "Subscriptions are not supported.");
    public static final BillingResult EXTRA_PARAMS_UNSUPPORTED = of(-2, "Extra params are not supported.");
    public static final BillingResult MULTI_ITEM_UNSUPPORTED = of(-2, "Multi-item purchases are not supported.");
    public static final BillingResult OFFER_TOKEN_UNSUPPORTED = of(-2, "Offer tokens are not supported.");
    public static final BillingResult SERVICE_TIMEOUT = of(-3, "Timeout.");

    /**
     * Results are built by setting fields directly; the library builds them with
     * BillingResult.newBuilder().
     */
    static BillingResult of(int responseCode, String debugMessage) {
        BillingResult result = new BillingResult();
        result.responseCode = responseCode;
        result.debugMessage = debugMessage;
        return result;
    }
}
