// Stand-in for the Play Billing library's ProductDetails: one product the store lists, with its
// one-time offer (price text and offer token).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    public final String productId;
    public final String productType;
    public final JSONObject json = new JSONObject();
    public final String serializedToken = "";
    private final OneTimePurchaseOfferDetails offer = new OneTimePurchaseOfferDetails();

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        try {
            json.put("productId", productId);
            json.put("type", productType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Price is empty and the offer token is the product id here; the store supplies both.
        offer.price = "";
        offer.offerToken = productId;
    }

    public OneTimePurchaseOfferDetails offer() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        public String price;
        public String offerToken;
    }
}
