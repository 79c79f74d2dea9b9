// Stand-in for the Play Billing library's BillingClientImpl (client of the Play Store billing
// service). There is no store here: the client connects at once, describes every product it is
// asked about, owns nothing and ends every purchase as not bought (USER_CANCELED). Only a test may
// make a purchase exist, through addTestPurchase.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class BillingClientImpl {
    private static final List<Purchase> testPurchases = Collections.synchronizedList(new ArrayList<Purchase>());

    public final boolean supportsProductDetails = true;
    public final boolean supportsPurchaseHistory = true;
    public final boolean supportsSubscriptions = true;
    public final boolean supportsExtraParams = true;
    public final boolean supportsMultiItem = true;
    public final boolean supportsOfferTokens = true;
    public final boolean supportsSubscriptionUpdate = true;
    public final boolean pendingPurchasesEnabled = false;
    public final boolean alternativeBillingEnabled = false;
    public final String libraryVersion = "stand-in";
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    public BillingClientImpl(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    /** Test hook: makes the store hold this purchase (owned, and the answer to buying its product). */
    public static void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Connects at once and always reports OK; the library binds to the Play Store service and
        // can report a failure.
        connected = true;
        handler.post(new Runnable() {
            public void run() {
                listener.queryProductDetails(BillingResults.OK);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public Handler callbackHandler() {
        return handler;
    }

    /** Runs the task at once on the calling thread; the answer is handed on through callbackHandler. */
    public Future submit(Callable task, long timeoutMillis, Runnable onTimeout, Handler timeoutHandler) {
        FutureTask future = new FutureTask(task);
        // The timeout arguments are ignored, so onTimeout never runs here; the library schedules
        // it on timeoutHandler after timeoutMillis.
        future.run();
        return future;
    }

    public BillingResult unavailableResult() {
        return BillingResults.NOT_CONNECTED;
    }

    static String productIdOf(Purchase purchase) {
        String productId = purchase.c.optString("productId", null);
        return productId != null ? productId : purchase.c.optJSONArray("productIds").optString(0);
    }

    static List<Purchase> ownedPurchases() {
        synchronized (testPurchases) {
            return new ArrayList<Purchase>(testPurchases);
        }
    }

    static void consume(String purchaseToken) {
        synchronized (testPurchases) {
            for (Purchase purchase : testPurchases) {
                if (purchaseToken.equals(purchase.c.optString("token", purchase.c.optString("purchaseToken")))) {
                    testPurchases.remove(purchase);
                    return;
                }
            }
        }
    }

    /** Answer of a launched purchase flow: the test purchase of this product, else not bought. */
    android.os.Bundle buy(String productId) {
        android.os.Bundle response = new android.os.Bundle();
        for (final Purchase purchase : ownedPurchases()) {
            if (productId.equals(productIdOf(purchase))) {
                response.putInt("RESPONSE_CODE", 0);
                handler.post(new Runnable() {
                    public void run() {
                        purchasesUpdatedListener.onPurchaseUpdate(BillingResults.OK, Collections.singletonList(purchase));
                    }
                });
                return response;
            }
        }
        response.putInt("RESPONSE_CODE", 1);
        response.putString("DEBUG_MESSAGE", "Purchase not completed.");
        return response;
    }
}
