/*
 * Stand-in for Google Play Billing's BillingClient (not the real library). The store is static
 * state of the process, set only by the test hooks; nothing is paid unless a test says so.
 */
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.json.JSONObject;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    /** Owned purchases by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int nextPurchaseState;
    /** Signs the next launched purchase; null while nothing is paid. */
    private static UnaryOperator<String> nextSigner;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the real builder needs it to bind to the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: puts an in-app product in the store. */
    public static void addProduct(String productId, String title, long priceAmountMicros, String currencyCode) {
        products.put(productId, new ProductDetails(productId, title, priceAmountMicros, currencyCode));
    }

    /** Test hook: pays the next launched purchase, its JSON signed by signer. */
    public static void payNextPurchase(int purchaseState, UnaryOperator<String> signer) {
        nextPurchaseState = purchaseState;
        nextSigner = signer;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Ready is set at once, before the setup callback runs, whereas the real client is not
        // ready until the service has connected.
        ready = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (ready && products.containsKey(product.productId)) {
                found.add(products.get(product.productId));
            }
        }
        BillingResult result = result(OK);
        post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(ready ? owned.values() : List.of());
        BillingResult result = result(OK);
        post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String id = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int code = !ready ? SERVICE_DISCONNECTED
                : !products.containsKey(id) ? ITEM_UNAVAILABLE
                : owned.values().stream().anyMatch(p -> p.productId.equals(id)) ? ITEM_ALREADY_OWNED
                : nextSigner == null ? USER_CANCELED : OK;
        List<Purchase> purchases = code == OK ? List.of(pay(id)) : null;
        BillingResult result = new BillingResult(code);
        post(() -> listener.onPurchasesUpdated(result, purchases));
        return code == USER_CANCELED ? new BillingResult(OK) : result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = result(owned.containsKey(params.purchaseToken) ? OK : ITEM_NOT_OWNED);
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = result(ready && owned.remove(params.purchaseToken) != null ? OK : ITEM_NOT_OWNED);
        post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private Purchase pay(String productId) {
        String token = UUID.randomUUID().toString();
        String json = new JSONObject(Map.of("productId", productId, "purchaseToken", token,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", nextPurchaseState,
                "acknowledged", false)).toString();
        Purchase purchase = new Purchase(productId, json, nextSigner.apply(json));
        nextSigner = null;
        owned.put(token, purchase);
        return purchase;
    }

    private BillingResult result(int code) {
        return new BillingResult(ready ? code : SERVICE_DISCONNECTED);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build() checks nothing. The real build() throws when pending purchases
         * were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
