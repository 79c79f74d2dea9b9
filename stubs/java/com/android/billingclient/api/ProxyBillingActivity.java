// Stand-in for the Play Billing library's ProxyBillingActivity (started after a launched purchase flow).
package com.android.billingclient.api;

import android.app.Activity;

/**
 * Empty here; the library's activity shows the purchase flow.
 */
public class ProxyBillingActivity extends Activity {
}
