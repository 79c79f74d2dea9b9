// Stand-in for the Play Billing library's logging and response-bundle helper.
package com.android.billingclient.api;

import android.os.Bundle;
import android.util.Log;

public final class BillingLog {
    public static final int DEFAULT_CODE = 0;

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public static int getResponseCode(Bundle bundle, String tag) {
        // A missing RESPONSE_CODE gives 6 here, where the library assumes 0 (OK).
        return bundle == null ? 6 : bundle.getInt("RESPONSE_CODE", 6);
    }

    public static String getDebugMessage(Bundle bundle, String tag) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }
}
