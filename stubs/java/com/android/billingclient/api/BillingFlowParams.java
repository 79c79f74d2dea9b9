// Stand-in for the Play Billing library's BillingFlowParams (what a launched purchase asks for).
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Plain public fields set directly; the library hides these behind builders and checks them in
 * build().
 */
public final class BillingFlowParams {
    public boolean hasPackageName;
    public String accountId;
    public String profileId;
    public SubscriptionUpdateParams subscriptionUpdate;
    public ArrayList<SkuDetails> skuDetails;
    public boolean offerPersonalized;
    public ImmutableList productList;

    public static final class SubscriptionUpdateParams {
        public String oldPurchaseToken;
        public int prorationMode;
    }

    public static final class ProductDetailsParams {
        public final ProductDetails productDetails;
        public final String offerToken;

        public ProductDetailsParams(Builder builder) {
            this.productDetails = builder.productDetails;
            this.offerToken = builder.offerToken;
        }

        public static final class Builder {
            public ProductDetails productDetails;
            public String offerToken;
        }
    }
}
