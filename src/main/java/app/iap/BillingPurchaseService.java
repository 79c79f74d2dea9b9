/*
 * Connects the game's purchase service to the Play Billing client: opening loads product details
 * and prices, purchase requests launch the billing flow, and restores query the owned in-app
 * purchases. open starts a client connection with this object as listener, and queryProductDetails
 * takes a connection result and submits a details query whose answer fills productDetailsMap and
 * product prices before openComplete is reported. requestPurchase stores pendingProductId and
 * schedules run on the UI thread, which builds flow parameters from the cached details and starts
 * the proxy billing activity. Purchase lists from every path go through toTransactions, which
 * checks each signature with the shared verifier, turns known products into records and consumes
 * or acknowledges them, and outcomes are reported through the static PurchaseService callbacks.
 */
package app.iap;

import app.codec.CodecUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingLog;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingResults;
import com.android.billingclient.api.BillingTask;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeTask;
import com.android.billingclient.api.ConsumeTimeout;
import com.android.billingclient.api.ImmutableList;
import com.android.billingclient.api.LaunchTask;
import com.android.billingclient.api.ListenerTimeout;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.ProductDetailsTask;
import com.android.billingclient.api.ProductDetailsTimeout;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.QueryPurchasesTask;
import com.android.billingclient.api.ResultPoster;
import com.android.billingclient.api.SkuDetails;

import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mojo.GameActivity;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingPurchaseService extends PurchaseService implements Runnable, BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    /**
     * Shared instance, created lazily by getInstance and reused by every later caller.
     */
    public static BillingPurchaseService instance;
    /**
     * Activity that launches the billing flow and onto whose UI thread requestPurchase posts run.
     */
    public GameActivity activity;
    /**
     * Client built with this service as its purchases-updated listener; every query, consume,
     * acknowledge and launch goes through it.
     */
    public BillingClientImpl billingClient;
    /**
     * Store id of the purchase flow in progress: set by requestPurchase, read by run, and cleared
     * when a purchase result arrives or run finds no details for it.
     */
    public String pendingProductId;
    /**
     * Verifier shared across purchases in toTransactions; any exception from it, a null verifier
     * included, is caught and the purchase counts as unverified.
     */
    public Signature signature;
    /**
     * Set together with billingSupported once details load; later connection results then query
     * purchases instead of details, and requestRestore may reconnect.
     */
    public boolean productsQueried;
    /**
     * Details keyed by store product id, filled by onProductDetailsResponse and read by run to
     * build the flow parameters.
     */
    public final HashMap<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Read only by open, which reports failure while it is null.
     */
    public PublicKey publicKey;

    /**
     * The single service, made on first use with the game activity and a billing client. No
     * public key is set, so open() fails until one is.
     */
    public static BillingPurchaseService getInstance() {
        if (instance == null) {
            instance = new BillingPurchaseService();
            instance.activity = Platform.context;
            instance.billingClient = new BillingClientImpl(Platform.context, instance);
        }
        return instance;
    }

    @Override // com.android.billingclient.api.PurchasesResponseListener
    public final void onPurchasesUpdated(BillingResult scoreEntry, List<Purchase> purchases) {
        // Handles restore queries from queryInAppPurchases: a zero code with a non-null list
        // reports the verified records, which may be an empty array if nothing verifies, while any
        // other code or a null list reports restoreFailed.
        if (scoreEntry.responseCode != 0 || purchases == null) {
            PurchaseService.restoreFailed();
        } else {
            PurchaseService.restoreComplete(toTransactions(purchases));
        }
    }

    /**
     * A non-zero connection result fails open; after an earlier successful details load it goes
     * straight to the restore query, which is the reconnect path requestRestore uses; otherwise it
     * builds one "inapp" entry per product of kind 0 or 1.
     */
    public final void queryProductDetails(BillingResult scoreEntry) {
        if (scoreEntry.responseCode != 0) {
            PurchaseService.openFailed();
        } else if (this.productsQueried) {
            queryInAppPurchases();
        } else {
            Product[] products = Product.products;
            ArrayList entries = new ArrayList();
            boolean hasInApp = false;
            // For example, products of kinds 0, 1 and 2 yield two entries; the kind 2 product is
            // never queried and gets no price.
            for (Product product : products) {
                byte type = product.kind;
                // only product types 0 and 1 are sold through the store
                if (type == 0 || type == 1) {
                    QueryProductDetailsParams.Product.Builder entryBuilder = new QueryProductDetailsParams.Product.Builder();
                    String storeId = entryBuilder.productId = product.storeId;
                    entryBuilder.productType = "inapp";
                    // A sellable product without a store id aborts the whole query with
                    // IllegalArgumentException.
                    if (storeId == null) {
                        throw new IllegalArgumentException("Product id must be provided.");
                    }
                    entries.add(new QueryProductDetailsParams.Product(entryBuilder));
                }
            }
            QueryProductDetailsParams.Builder paramsBuilder = new QueryProductDetailsParams.Builder();
            // If no product is of kind 0 or 1 the query throws instead of opening with an empty
            // catalogue.
            if (entries.isEmpty()) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }
            // Every entry built above is "inapp", so the mixed-type check below never fires for
            // them.
            boolean hasSubs = false;
            for (QueryProductDetailsParams.Product entry : (ArrayList<QueryProductDetailsParams.Product>) entries) {
                hasInApp |= entry.productType.equals("inapp");
                hasSubs |= entry.productType.equals("subs");
            }
            if (hasInApp && hasSubs) {
                throw new IllegalArgumentException("All products should be of the same product type.");
            }
            paramsBuilder.productList = ImmutableList.copyOf(entries);
            BillingClientImpl billingClientImpl = this.billingClient;
            QueryProductDetailsParams params = new QueryProductDetailsParams(paramsBuilder);
            BillingResult result;
            ArrayList detailsList;
            // A client that is not ready or lacks product-details support skips the request and
            // reports failure straight away.
            if (!billingClientImpl.isReady()) {
                result = BillingResults.NOT_CONNECTED;
                detailsList = new ArrayList();
            } else if (!billingClientImpl.supportsProductDetails) {
                BillingLog.warn("BillingClient", "Querying product details is not supported.");
                result = BillingResults.PRODUCT_DETAILS_UNSUPPORTED;
                detailsList = new ArrayList();
            } else {
                // Submitted with a 30000 ms timeout; a non-null future means the answer arrives
                // later through the listener or timeout handler given to the task, so nothing is
                // reported here.
                if (billingClientImpl.submit(new ProductDetailsTask(billingClientImpl, params, this), 30000L, new ProductDetailsTimeout(this), billingClientImpl.callbackHandler()) != null) {
                    return;
                }
                // A null future means the task could not be scheduled, so the client's unavailable
                // result is used.
                result = billingClientImpl.unavailableResult();
                detailsList = new ArrayList();
            }
            // Synchronous failures pass through the same handler with an empty list, so they end
            // in openFailed.
            onProductDetailsResponse(result, detailsList);
        }
    }

    /**
     * Any non-zero code fails open. Otherwise each detail is cached by its product id, including
     * ids that match no Product, and matching products take their price from offer(). A zero code
     * with an empty list still marks billing supported and completes open.
     */
    public final void onProductDetailsResponse(BillingResult scoreEntry, ArrayList detailsList) {
        if (scoreEntry.responseCode != 0) {
            PurchaseService.openFailed();
            return;
        }
        Iterator it = detailsList.iterator();
        while (it.hasNext()) {
            ProductDetails productDetails = (ProductDetails) it.next();
            String productId = productDetails.productId;
            this.productDetailsMap.put(productId, productDetails);
            Product byStoreId = Product.findByStoreId(productId);
            if (byStoreId != null) {
                byStoreId.price = productDetails.offer().price;
            }
        }
        this.billingSupported = true;
        this.productsQueried = true;
        PurchaseService.openComplete();
    }

    /**
     * Result of a launched purchase flow. On success the pending id is cleared. When no purchase
     * survives verification, the pending product is reported as failed.
     */
    public final void onPurchaseUpdate(BillingResult scoreEntry, List<Purchase> purchases) {
        int responseCode = scoreEntry.responseCode;
        if (responseCode == 0 && purchases != null) {
            // Cleared before conversion, so the same product can be requested again while the
            // records are reported.
            String pending = this.pendingProductId;
            this.pendingProductId = null;
            PurchaseRecord[] transactions = toTransactions(purchases);
            // When every purchase fails verification or names no known product, no records remain
            // and the pending product is reported failed; with no pending id nothing is reported.
            if (transactions.length > 0) {
                PurchaseService.updateTransactions(transactions);
            } else if (pending != null) {
                PurchaseService.purchaseFailed(pending);
            }
            return;
        }
        // Failure path: a non-zero code, or a zero code with a null list, is handled only if a
        // flow is pending.
        String productId = this.pendingProductId;
        if (productId != null) {
            this.pendingProductId = null;
            // on response 7 the owned purchases are checked for the pending product
            if (responseCode == 7) {
                QueryPurchasesParams typeParams = new QueryPurchasesParams();
                typeParams.productType = "inapp";
                String productType = typeParams.productType;
                BillingClientImpl billingClientImpl = this.billingClient;
                // The listener is bound to the pending id and decides completion by looking for it
                // among the owned purchases.
                PurchasesResponseListener listener = new PurchaseResultListener(this, productId);
                billingClientImpl.getClass();
                BillingResult result;
                if (!billingClientImpl.isReady()) {
                    result = BillingResults.NOT_CONNECTED;
                } else if (TextUtils.isEmpty(productType)) {
                    BillingLog.warn("BillingClient", "Please provide a valid product type.");
                    result = BillingResults.INVALID_PRODUCT_TYPE;
                } else {
                    // Submitted with a 30000 ms timeout; a non-null future means the listener is
                    // answered later, so this method returns.
                    if (billingClientImpl.submit(new QueryPurchasesTask(billingClientImpl, productType, listener), 30000L, new ListenerTimeout(0, listener), billingClientImpl.callbackHandler()) != null) {
                        return;
                    }
                    result = billingClientImpl.unavailableResult();
                }
                // Synchronous failures give the listener an empty list with the error code, so it
                // reports purchaseFailed.
                listener.onPurchasesUpdated(result, ImmutableList.EMPTY);
            } else {
                // Any other non-zero code reports the pending product as failed without querying
                // anything.
                PurchaseService.purchaseFailed(productId);
            }
        }
    }

    /**
     * Builds one record per known product of kind 0 or 1 in each verified, not-state-4 purchase,
     * and as a side effect consumes or acknowledges those purchases. A null or empty list returns
     * the shared EMPTY_TRANSACTIONS array.
     */
    public final PurchaseRecord[] toTransactions(List<Purchase> list) {
        if (list == null || list.isEmpty()) {
            return PurchaseService.EMPTY_TRANSACTIONS;
        }
        ArrayList transactions = new ArrayList(list.size());
        Iterator<Purchase> it = list.iterator();
        while (it.hasNext()) {
            Purchase purchase = it.next();
            String originalJson = purchase.a;
            String signatureText = purchase.b;
            // Signature.verify resets the verifier to its initialised state, so the same object
            // can check each purchase in turn.
            Signature verifier = this.signature;
            boolean verified = false;
            try {
                // The text is turned into bytes with the platform default charset before
                // verification.
                verifier.update(originalJson.getBytes());
                verified = verifier.verify(CodecUtil.base64Decode(signatureText));
            } catch (Exception unused) {
            }
            // A bad base64 signature, null text or unusable verifier all end here as false, and
            // the purchase is skipped with no record, consume or acknowledge.
            if (verified) {
                boolean completed = true;
                // Worked example: a missing purchaseState defaults to 1, which is not 4, giving 1
                // and completed; a purchaseState of 4 gives 2, so the purchase is skipped
                // entirely.
                if ((purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2) != 1) {
                    completed = false;
                }
                if (completed) {
                    ArrayList productIds = new ArrayList();
                    // A "productIds" array takes precedence over a single "productId"; with
                    // neither there are no records and no consume, though the acknowledge branch
                    // can still run.
                    if (purchase.c.has("productIds")) {
                        JSONArray idArray = purchase.c.optJSONArray("productIds");
                        if (idArray != null) {
                            for (int i = 0; i < idArray.length(); i++) {
                                productIds.add(idArray.optString(i));
                            }
                        }
                    } else if (purchase.c.has("productId")) {
                        productIds.add(purchase.c.optString("productId"));
                    }
                    boolean consume = false;
                    // Ids that match no Product, or products of other kinds, produce no record.
                    for (String storeId : (ArrayList<String>) productIds) {
                        Product product = Product.findByStoreId(storeId);
                        if (product != null) {
                            byte type = product.kind;
                            if (type == 0 || type == 1) {
                                // type 1 products are consumed, the others only acknowledged
                                consume |= type == 1;
                                // Example: ids ["gems", "noads"] with gems of kind 1 and noads of
                                // kind 0 give two records with state 0, and consume becomes true,
                                // so the whole purchase is consumed and not acknowledged.
                                PurchaseRecord transaction = new PurchaseRecord();
                                transaction.state = 0;
                                transaction.productId = storeId;
                                purchase.c.optLong("purchaseTime");
                                purchase.c.optString("orderId");
                                transactions.add(transaction);
                            }
                        }
                    }
                    // One consume call uses the purchase's single token, covering every product in
                    // that purchase.
                    if (consume) {
                        JSONObject json = purchase.c;
                        // Looks up "token" first and falls back to "purchaseToken"; optString
                        // returns an empty string rather than null when a key is missing.
                        String token = json.optString("token", json.optString("purchaseToken"));
                        if (token != null) {
                            ConsumeParams consumeParams = new ConsumeParams();
                            consumeParams.purchaseToken = token;
                            BillingClientImpl billingClientImpl = this.billingClient;
                            // If the client is not ready, consumption is skipped and not retried
                            // here; otherwise it is submitted with a 30000 ms timeout, this
                            // service as listener, and the result ignored.
                            if (!billingClientImpl.isReady()) {
                                BillingResult ignored = BillingResults.DEFAULT_RESULT;
                            } else if (billingClientImpl.submit(new ConsumeTask(billingClientImpl, consumeParams, this), 30000L, new ConsumeTimeout(consumeParams, this), billingClientImpl.callbackHandler()) == null) {
                                billingClientImpl.unavailableResult();
                            }
                        } else {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                    } else if (!purchase.c.optBoolean("acknowledged", true)) {
                        JSONObject json = purchase.c;
                        String token = json.optString("token", json.optString("purchaseToken"));
                        if (token != null) {
                            AcknowledgePurchaseParams acknowledgeParams = new AcknowledgePurchaseParams();
                            acknowledgeParams.purchaseToken = token;
                            BillingClientImpl billingClientImpl = this.billingClient;
                            if (billingClientImpl.isReady()) {
                                // An empty token only logs a warning and sends no request.
                                if (TextUtils.isEmpty(acknowledgeParams.purchaseToken)) {
                                    BillingLog.warn("BillingClient", "Please provide a valid purchase token.");
                                } else if (billingClientImpl.supportsPurchaseHistory) {
                                    if (billingClientImpl.submit(new BillingTask(billingClientImpl, acknowledgeParams, this, 1), 30000L, new ListenerTimeout(2, this), billingClientImpl.callbackHandler()) == null) {
                                        billingClientImpl.unavailableResult();
                                    }
                                    continue;
                                }
                            }
                            BillingResult ignored = BillingResults.DEFAULT_RESULT;
                        } else {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                    }
                }
            }
        }
        // Records follow the order of the purchases, and within each purchase the order of its
        // product ids.
        return (PurchaseRecord[]) transactions.toArray(new PurchaseRecord[transactions.size()]);
    }

    /**
     * Starts the restore query; when the client is not ready, the type is empty or the task cannot
     * be scheduled, onPurchasesUpdated is called at once with the error and an empty list, which
     * reports restoreFailed.
     */
    public final void queryInAppPurchases() {
        QueryPurchasesParams typeParams = new QueryPurchasesParams();
        typeParams.productType = "inapp";
        String productType = typeParams.productType;
        BillingClientImpl billingClientImpl = this.billingClient;
        billingClientImpl.getClass();
        BillingResult result;
        if (!billingClientImpl.isReady()) {
            result = BillingResults.NOT_CONNECTED;
        } else if (TextUtils.isEmpty(productType)) {
            BillingLog.warn("BillingClient", "Please provide a valid product type.");
            result = BillingResults.INVALID_PRODUCT_TYPE;
        } else {
            if (billingClientImpl.submit(new QueryPurchasesTask(billingClientImpl, productType, this), 30000L, new ListenerTimeout(0, this), billingClientImpl.callbackHandler()) != null) {
                return;
            }
            result = billingClientImpl.unavailableResult();
        }
        onPurchasesUpdated(result, ImmutableList.EMPTY);
    }

    @Override // java.lang.Runnable
    public final void run() {
        String productId = this.pendingProductId;
        ProductDetails productDetails = this.productDetailsMap.get(productId);
        if (productDetails == null) {
            this.pendingProductId = null;
            PurchaseService.purchaseFailed(productId);
        } else {
            ArrayList productParamsList = new ArrayList(1);
            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = new BillingFlowParams.ProductDetailsParams.Builder();
            paramsBuilder.productDetails = productDetails;
            // A product without an offer leaves offerToken null, so the check below throws
            // NullPointerException.
            if (productDetails.offer() != null) {
                productDetails.offer().getClass();
                paramsBuilder.offerToken = productDetails.offer().offerToken;
            }
            if (paramsBuilder.productDetails == null) {
                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
            }
            if (paramsBuilder.offerToken == null) {
                throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
            }
            productParamsList.add(new BillingFlowParams.ProductDetailsParams(paramsBuilder));
            GameActivity.resultPending = true;
            ArrayList paramsCopy = new ArrayList(productParamsList);
            // The list holds exactly one product, so this check and the type and package checks
            // below pass.
            boolean hasProducts = !paramsCopy.isEmpty();
            if (!hasProducts) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            BillingFlowParams.ProductDetailsParams firstParams = (BillingFlowParams.ProductDetailsParams) paramsCopy.get(0);
            for (int i = 0; i < paramsCopy.size(); i++) {
                BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams) paramsCopy.get(i);
                if (params == null) {
                    throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                }
                if (i != 0 && !params.productDetails.productType.equals(firstParams.productDetails.productType) && !params.productDetails.productType.equals("play_pass_subs")) {
                    throw new IllegalArgumentException("All products should have same ProductType.");
                }
            }
            // The first product's package name is the reference; a missing one reads as an empty
            // string.
            String packageName = firstParams.productDetails.json.optString("packageName");
            for (BillingFlowParams.ProductDetailsParams params : (ArrayList<BillingFlowParams.ProductDetailsParams>) paramsCopy) {
                if (!firstParams.productDetails.productType.equals("play_pass_subs") && !params.productDetails.productType.equals("play_pass_subs") && !packageName.equals(params.productDetails.json.optString("packageName"))) {
                    throw new IllegalArgumentException("All products must have the same package name.");
                }
            }
            BillingFlowParams buyParams = new BillingFlowParams();
            // True when the first product's JSON has a non-empty packageName, which alone counts
            // as an extra parameter requiring supportsExtraParams.
            buyParams.hasPackageName = hasProducts && !((BillingFlowParams.ProductDetailsParams) paramsCopy.get(0)).productDetails.json.optString("packageName").isEmpty();
            buyParams.accountId = null;
            buyParams.profileId = null;
            // Both inputs are null, so this is 0 and the external-transaction flag is false; the
            // either-or check cannot throw.
            int hasOldPurchase = TextUtils.isEmpty(null) && TextUtils.isEmpty(null) ? 0 : 1;
            boolean hasExternalTransaction = !TextUtils.isEmpty(null);
            if (hasOldPurchase != 0 && hasExternalTransaction) {
                throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            }
            // No subscription replacement: a null token and prorationMode 0, so neither key is
            // added to the bundle.
            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdate = new BillingFlowParams.SubscriptionUpdateParams();
            subscriptionUpdate.oldPurchaseToken = null;
            subscriptionUpdate.prorationMode = 0;
            buyParams.subscriptionUpdate = subscriptionUpdate;
            buyParams.skuDetails = new ArrayList<>();
            buyParams.offerPersonalized = false;
            buyParams.productList = ImmutableList.copyOf(paramsCopy);
            BillingClientImpl billingClientImpl = this.billingClient;
            Activity launchActivity = this.activity;
            BillingResult result;
            // Exits: "break failed" posts the specific result, "break disconnected" posts
            // NOT_CONNECTED, and a launch or error response returns directly.
            failed: {
                disconnected: {
                    if (billingClientImpl.isReady()) {
                        ArrayList skuDetailsList = new ArrayList();
                        skuDetailsList.addAll(buyParams.skuDetails);
                        ImmutableList productList = buyParams.productList;
                        Iterator skuIterator = skuDetailsList.iterator();
                        // The sku list is empty, so this is null and only the product path below
                        // is used.
                        SkuDetails skuDetails = (SkuDetails) (skuIterator.hasNext() ? skuIterator.next() : null);
                        Iterator productIterator = productList.iterator();
                        BillingFlowParams.ProductDetailsParams firstProduct = (BillingFlowParams.ProductDetailsParams) (productIterator.hasNext() ? productIterator.next() : null);
                        if (skuDetails != null) {
                            throw null;
                        }
                        ProductDetails firstDetails = firstProduct.productDetails;
                        String firstId = firstDetails.productId;
                        String firstType = firstDetails.productType;
                        // The first product's type decides subscription support.
                        if (firstType.equals("subs") && !billingClientImpl.supportsSubscriptions) {
                            BillingLog.warn("BillingClient", "Current client doesn't support subscriptions.");
                            result = BillingResults.SUBSCRIPTIONS_UNSUPPORTED;
                            break failed;
                        }
                        // Worked example: with null ids, prorationMode 0 and no personalisation,
                        // this is 1 only when hasPackageName is true, and then clients without
                        // extra-param support fail with EXTRA_PARAMS_UNSUPPORTED.
                        if ((buyParams.accountId == null && buyParams.profileId == null && buyParams.subscriptionUpdate.prorationMode == 0 && !buyParams.hasPackageName && !buyParams.offerPersonalized ? 0 : 1) != 0 && !billingClientImpl.supportsExtraParams) {
                            BillingLog.warn("BillingClient", "Current client doesn't support extra params for buy intent.");
                            result = BillingResults.EXTRA_PARAMS_UNSUPPORTED;
                            break failed;
                        }
                        // With an empty sku list this never fires.
                        if (skuDetailsList.size() > 1 && !billingClientImpl.supportsMultiItem) {
                            BillingLog.warn("BillingClient", "Current client doesn't support multi-item purchases.");
                            result = BillingResults.MULTI_ITEM_UNSUPPORTED;
                            break failed;
                        }
                        if (!productList.isEmpty() && !billingClientImpl.supportsProductDetails) {
                            BillingLog.warn("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                            result = BillingResults.PRODUCT_DETAILS_UNSUPPORTED;
                            break failed;
                        }
                        Callable task;
                        // Clients with extra-param support get a LaunchTask carrying a bundle of
                        // buy options; others get a plain BillingTask with only the id and type.
                        if (billingClientImpl.supportsExtraParams) {
                            boolean supportsPurchaseHistory = billingClientImpl.supportsPurchaseHistory;
                            boolean pendingPurchases = billingClientImpl.pendingPurchasesEnabled;
                            boolean alternativeBilling = billingClientImpl.alternativeBillingEnabled;
                            String libraryVersion = billingClientImpl.libraryVersion;
                            int defaultCode = BillingLog.DEFAULT_CODE;
                            // Options go in only when set or non-empty, so absent values add no
                            // key.
                            Bundle bundle = new Bundle();
                            bundle.putString("playBillingLibraryVersion", libraryVersion);
                            int prorationMode = buyParams.subscriptionUpdate.prorationMode;
                            if (prorationMode != 0) {
                                bundle.putInt("prorationMode", prorationMode);
                            }
                            if (!TextUtils.isEmpty(buyParams.accountId)) {
                                bundle.putString("accountId", buyParams.accountId);
                            }
                            if (!TextUtils.isEmpty(buyParams.profileId)) {
                                bundle.putString("obfuscatedProfileId", buyParams.profileId);
                            }
                            if (buyParams.offerPersonalized) {
                                bundle.putBoolean("isOfferPersonalizedByDeveloper", true);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putStringArrayList("skusToReplace",
                                        new ArrayList<>(Arrays.asList(new String[]{null})));
                            }
                            if (!TextUtils.isEmpty(buyParams.subscriptionUpdate.oldPurchaseToken)) {
                                bundle.putString("oldSkuPurchaseToken", buyParams.subscriptionUpdate.oldPurchaseToken);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("originalExternalTransactionId", null);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("paymentsPurchaseParams", null);
                            }
                            // Pending purchases are requested only when both client flags hold.
                            if (supportsPurchaseHistory && pendingPurchases) {
                                bundle.putBoolean("enablePendingPurchases", true);
                            }
                            if (alternativeBilling) {
                                bundle.putBoolean("enableAlternativeBilling", true);
                            }
                            // The sku list is empty here, so the product branch builds the bundle.
                            if (!skuDetailsList.isEmpty()) {
                                ArrayList<String> skuTokens = new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                Iterator skuDetailsIterator = skuDetailsList.iterator();
                                if (skuDetailsIterator.hasNext()) {
                                    ((SkuDetails) skuDetailsIterator.next()).getClass();
                                    throw null;
                                }
                                if (!skuTokens.isEmpty()) {
                                    bundle.putStringArrayList("skuDetailsTokens", skuTokens);
                                }
                                if (skuDetailsList.size() > 1) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                    if (1 < skuDetailsList.size()) {
                                        ((SkuDetails) skuDetailsList.get(1)).getClass();
                                        throw null;
                                    }
                                    bundle.putStringArrayList("additionalSkus", additionalSkus);
                                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                            } else {
                                // Example with one product: the offer token list holds its one
                                // token, skuDetailsTokens is added only if its serialized token is
                                // non-empty, and the additional lists stay empty and are left out.
                                ArrayList<String> additionalSkus = new ArrayList<>(productList.size() - 1);
                                ArrayList<String> additionalSkuTypes = new ArrayList<>(productList.size() - 1);
                                ArrayList<String> detailsTokens = new ArrayList<>();
                                ArrayList<String> offerTokens = new ArrayList<>();
                                for (int i = 0; i < productList.size(); i++) {
                                    BillingFlowParams.ProductDetailsParams params = (BillingFlowParams.ProductDetailsParams) productList.get(i);
                                    ProductDetails details = params.productDetails;
                                    if (!details.serializedToken.isEmpty()) {
                                        detailsTokens.add(details.serializedToken);
                                    }
                                    offerTokens.add(params.offerToken);
                                    if (i > 0) {
                                        additionalSkus.add(((BillingFlowParams.ProductDetailsParams) productList.get(i)).productDetails.productId);
                                        additionalSkuTypes.add(((BillingFlowParams.ProductDetailsParams) productList.get(i)).productDetails.productType);
                                    }
                                }
                                bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                                if (!detailsTokens.isEmpty()) {
                                    bundle.putStringArrayList("skuDetailsTokens", detailsTokens);
                                }
                                if (!additionalSkus.isEmpty()) {
                                    bundle.putStringArrayList("additionalSkus", additionalSkus);
                                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                            }
                            // The product branch always adds the offer token list, so clients
                            // without offer-token support fail here with OFFER_TOKEN_UNSUPPORTED.
                            if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !billingClientImpl.supportsOfferTokens) {
                                result = BillingResults.OFFER_TOKEN_UNSUPPORTED;
                                break failed;
                            }
                            if (skuDetails != null) {
                                throw null;
                            }
                            boolean hasSkuPackageName;
                            // Whether a package name was added feeds the request version choice
                            // below.
                            if (!TextUtils.isEmpty(firstProduct.productDetails.json.optString("packageName"))) {
                                bundle.putString("skuPackageName", firstProduct.productDetails.json.optString("packageName"));
                                hasSkuPackageName = true;
                            } else {
                                hasSkuPackageName = false;
                            }
                            if (!TextUtils.isEmpty(null)) {
                                bundle.putString("accountName", null);
                            }
                            // A proxy package named in the launching activity's intent is passed
                            // on with its installed version, or "package not found".
                            Intent intent = launchActivity.getIntent();
                            if (intent == null) {
                                BillingLog.warn("BillingClient", "Activity's intent is null.");
                            } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
                                bundle.putString("proxyPackage", proxyPackage);
                                try {
                                    bundle.putString("proxyPackageVersion",
                                            billingClientImpl.context.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    bundle.putString("proxyPackageVersion", "package not found");
                                }
                            }
                            // Clients without product-details support were already rejected for a
                            // non-empty list, so this flow always picks 17; otherwise 15 needs
                            // subscription-update support and a package name, then 9, then 6.
                            int requestVersion = billingClientImpl.supportsProductDetails && !productList.isEmpty() ? 17 : billingClientImpl.supportsSubscriptionUpdate && hasSkuPackageName ? 15 : billingClientImpl.supportsPurchaseHistory ? 9 : 6;
                            task = new LaunchTask(billingClientImpl, requestVersion, firstId, firstType, buyParams, bundle);
                        } else {
                            task = new BillingTask(billingClientImpl, firstId, firstType, 0);
                        }
                        // Submitted on the client's handler with a 5000 ms timeout and no timeout
                        // callback; the get below blocks the calling UI thread for up to 5000 ms.
                        Future future = billingClientImpl.submit(task, 5000L, null, billingClientImpl.handler);
                        try {
                            Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            int responseCode = BillingLog.getResponseCode(response, "BillingClient");
                            String debugMessage = BillingLog.getDebugMessage(response, "BillingClient");
                            // A non-zero response is posted as its own result through
                            // ResultPoster, unless the thread was interrupted, and then returns so
                            // nothing else is posted.
                            if (responseCode != 0) {
                                BillingLog.warn("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                                BillingResult errorEntry = new BillingResult();
                                errorEntry.responseCode = responseCode;
                                errorEntry.debugMessage = debugMessage;
                                if (Thread.interrupted()) {
                                    return;
                                }
                                billingClientImpl.handler.post(new ResultPoster(billingClientImpl, errorEntry));
                                return;
                            }
                            // On success the returned BUY_INTENT pending intent is handed to
                            // ProxyBillingActivity, which starts the store's purchase screen.
                            Intent intent = new Intent(launchActivity, ProxyBillingActivity.class);
                            intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                            launchActivity.startActivity(intent);
                        } catch (TimeoutException | CancellationException e) {
                            // A timeout or cancelled future is reported as SERVICE_TIMEOUT.
                            BillingLog.error("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
                            result = BillingResults.SERVICE_TIMEOUT;
                            break failed;
                        } catch (Exception e) {
                            // Any other failure is treated as a lost connection and reported as
                            // NOT_CONNECTED.
                            BillingLog.error("BillingClient", "Exception while launching billing flow. Try to reconnect", e);
                            break disconnected;
                        }
                        // A successful launch posts no result here.
                        BillingResult ignored = BillingResults.DEFAULT_RESULT;
                        return;
                    }
                }
                // Reached when the client is not ready or the launch threw an unexpected
                // exception.
                result = BillingResults.NOT_CONNECTED;
            }
            // Thread.interrupted also clears the interrupt flag; an interrupted thread drops the
            // result without posting it.
            if (!Thread.interrupted()) {
                billingClientImpl.handler.post(new ResultPoster(billingClientImpl, result));
            }
        }
    }

    @Override // mojo.iap.PurchaseService
    public final void open() {
        if (this.billingSupported) {
            PurchaseService.openComplete();
        } else if (this.publicKey == null) {
            PurchaseService.openFailed();
        } else {
            this.billingClient.startConnection(this);
        }
    }

    @Override // mojo.iap.PurchaseService
    public final void requestPurchase(String productId) {
        if (!this.billingSupported) {
            PurchaseService.purchaseFailed(productId);
            return;
        }
        String pending = this.pendingProductId;
        if (pending == null || !pending.equals(productId)) {
            this.pendingProductId = productId;
            this.activity.runOnUiThread(this);
        }
    }

    @Override // mojo.iap.PurchaseService
    public final void requestRestore() {
        if (!this.billingSupported) {
            if (this.productsQueried) {
                this.billingClient.startConnection(this);
            } else {
                PurchaseService.restoreFailed();
            }
        } else {
            queryInAppPurchases();
        }
    }
}
