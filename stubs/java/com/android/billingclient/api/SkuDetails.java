// Stand-in for the Play Billing library's SkuDetails (type only; the game never builds one).
package com.android.billingclient.api;

public final class SkuDetails {
}
