// Stand-in for the Play Billing library's ProductDetailsResponseListener (callback interface).
package com.android.billingclient.api;

import java.util.ArrayList;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, ArrayList details);
}
