// Stand-in for the Play Billing library's product-details timeout answer.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class ProductDetailsTimeout implements Runnable {
    private final ProductDetailsResponseListener listener;

    public ProductDetailsTimeout(ProductDetailsResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onProductDetailsResponse(BillingResults.SERVICE_TIMEOUT, new ArrayList());
    }
}
