// Stand-in for the Play Billing library's ConsumeResponseListener (callback interface).
package com.android.billingclient.api;

/**
 * Declares no onConsumeResponse, unlike the library's interface.
 */
public interface ConsumeResponseListener {
}
