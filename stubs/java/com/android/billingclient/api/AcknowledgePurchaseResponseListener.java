// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener (callback interface).
package com.android.billingclient.api;

/**
 * Declares no onAcknowledgePurchaseResponse, unlike the library's interface.
 */
public interface AcknowledgePurchaseResponseListener {
}
