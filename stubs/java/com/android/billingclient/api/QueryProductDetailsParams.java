// Stand-in for the Play Billing library's QueryProductDetailsParams (the list of products to describe).
package com.android.billingclient.api;

public final class QueryProductDetailsParams {
    public final ImmutableList productList;

    /**
     * Unchecked here; the library's build() rejects null or mixed-type product lists.
     */
    public QueryProductDetailsParams(Builder builder) {
        this.productList = builder.productList;
    }

    public static final class Builder {
        public ImmutableList productList;
    }

    public static final class Product {
        public final String productId;
        public final String productType;

        public Product(Builder builder) {
            this.productId = builder.productId;
            this.productType = builder.productType;
        }

        public static final class Builder {
            public String productId;
            public String productType;
        }
    }
}
