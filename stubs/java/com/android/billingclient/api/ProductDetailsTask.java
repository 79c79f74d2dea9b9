// Stand-in for the Play Billing library's product-details query: describes every product asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class ProductDetailsTask implements Callable<Object> {
    private final BillingClientImpl client;
    private final QueryProductDetailsParams params;
    private final ProductDetailsResponseListener listener;

    public ProductDetailsTask(BillingClientImpl client, QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Object call() {
        final ArrayList details = new ArrayList();
        for (Object entry : params.productList) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) entry;
            // Every requested product is described, even one the store does not list; the library
            // leaves such products out.
            details.add(new ProductDetails(product.productId, product.productType));
        }
        client.callbackHandler().post(new Runnable() {
            public void run() {
                listener.onProductDetailsResponse(BillingResults.OK, details);
            }
        });
        return null;
    }
}
