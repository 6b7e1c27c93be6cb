package com.jalnorix.tech.googleplay;

import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.jalnorix.tech.core.UnityCallbackManager;
import com.unity3d.player.UnityPlayer;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAB Manager class to process in-app billings easily.
 * <br/>
 * Several callback events notify you about the billings.
 * <ul>
 *     <li>
 *         {@link #_PPGoogleBilling_Callback_PurchaseProduct}: PurchaseData
 *     </li>
 *     <li>
 *         {@link #_PPGoogleBilling_Callback_PurchaseProductError}: Error Code
 *     </li>
 *     <li>
 *         {@link #_PPGoogleBilling_Callback_RequestProducts}: array of {@link ProductResult ProductResult}
 *         objects (with callback recover ID)
 *     </li>
 *     <li>
 *         {@link #_PPGoogleBilling_Callback_RequestProductsError}: call RequestProducts error (with callback
 *         recover ID)
 *     </li>
 *     <li>
 *         {@link #_PPGoogleBilling_Callback_RecoverPurchases}: array of PurchaseData values (with callback
 *         recover ID)
 *     </li>
 * </ul>
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Singleton Instance Holder.
     */
    private static class InstanceHolder {
        /**
         * The instance is created the first time getInstance loads this holder class. JVM class
         * initialization runs only once, so the instance is created once even across threads.
         */
        static final BillingManager INSTANCE = new BillingManager();
    }

    /**
     * Purchase Result Internal Errors.
     */
    static final private int BILLING_RESPONSE_RESULT_APP_ERROR = 101;

    /**
     * Purchase Data. Integrated purchase data object with:
     * <ul>
     *     <li>Original JSON Data ({@link #data},{@link #signature})</li>
     *     <li>Detail object ({@link #detail})</li>
     * </ul>
     */
    private static class PurchaseData {
        /**
         * The raw text exactly as received, because the signature covers these bytes. Markers are
         * added only to detail, never here.
         */
        String data;
        String signature;
        /**
         * The parsed copy of data. For recovered purchases it also carries isRecoveredPurchase =
         * true.
         */
        Object detail;

        /**
         * Internal Factory method. Make purchase data.
         * @param data Original or Received JSON Data.
         * @param signature Original or Received Signature.
         * @param recovered TRUE: Recovered Call, FALSE: Normal Call.
         * @return PurchaseData object, NULL if error occurs.
         */
        static PurchaseData make(String data, String signature, boolean recovered) {
            JSONObject jsonObject;
            try {
                // Malformed JSON, or a purchaseState that is missing or not an integer, lands in
                // the catch and yields null.
                jsonObject = new JSONObject(data);
                int iState = jsonObject.getInt("purchaseState");
                // Any purchaseState other than 0 is rejected, so callers treat it the same as a
                // parse failure.
                if (iState != 0) {
                    return null;
                }
                if (recovered) {
                    // Only the parsed object gets the flag. The raw data string stays unchanged,
                    // so its signature still matches.
                    jsonObject.put("isRecoveredPurchase", true);
                }
            } catch (JSONException e) {
                return null;
            }
            PurchaseData fr = new PurchaseData();
            fr.data = data;
            fr.signature = signature;
            fr.detail = jsonObject;
            return fr;
        }
    }

    /**
     * Method of Recover purchases Result.
     */
    private static class RecoverPurchasesResult {
        /**
         * Always false wherever this class fills it in.
         */
        boolean hasContinuation;
        boolean hasCallback;
        /**
         * Stays null when the query returned no list. Otherwise it holds only the verified,
         * purchased entries, and may be empty.
         */
        PurchaseData[] data;

        RecoverPurchasesResult() {
        }

        /**
         * Used for the null-list case, so data is null and hasContinuation is false.
         */
        RecoverPurchasesResult(boolean hasCallback) {
            this.hasCallback = hasCallback;
        }
    }

    /**
     * Instance of BillingClient
     */
    private BillingClient billingClient;

    /**
     * The signature used to verify purchase data.
     */
    private Signature mSignature;

    /**
     * Create the purchase signature verifier on first use.
     */
    private Signature ensureSignature() throws Exception {
        // Built once and reused for every check. Each update must be followed by its own verify,
        // which returns the object to its post-initVerify state.
        if (mSignature == null) {
            // Without the key no purchase can verify. Callers catch this exception and treat it as
            // a failed verification.
            if (GooglePlayLicensing.BASE64_PUBLIC_KEY == null) {
                throw new IllegalStateException("GooglePlayLicensing.BASE64_PUBLIC_KEY is not set");
            }
            final Signature s = Signature.getInstance("SHA1withRSA");
            final byte[] BASE64_ARR = Base64.decode(GooglePlayLicensing.BASE64_PUBLIC_KEY, Base64.DEFAULT);
            final X509EncodedKeySpec PUBKEY_SPEC = new X509EncodedKeySpec(BASE64_ARR);
            final PublicKey PUBKEY = KeyFactory.getInstance("RSA").generatePublic(PUBKEY_SPEC);
            s.initVerify(PUBKEY);
            // Assigned only after initVerify succeeds, so a bad key leaves the field null and the
            // next call tries again.
            mSignature = s;
        }
        return mSignature;
    }

    //region Internal IAP Operation

    /**
     * Process Recover purchases data in background.
     */
    private void goRecoverPurchases(List<Purchase> purchases, String recoverId) {
        // Error: Null Purchase Data
        if (purchases == null) {
            // An empty ID counts as no ID. The event is then sent without a recover ID, and
            // getResult has nothing to return for it.
            if (recoverId == null || recoverId.length() == 0) {
                UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                        "_PPGoogleBilling_Callback_RecoverPurchases",
                        new RecoverPurchasesResult(false));
            }
            else {
                UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                        "_PPGoogleBilling_Callback_RecoverPurchases",
                        recoverId, new RecoverPurchasesResult(true));
            }
            return;
        }

        // Convert data objects (only valid purchases)
        ArrayList<PurchaseData> purchaseDataList = new ArrayList<>(purchases.size());
        // Entries that fail verification or are not in the purchased state are skipped silently.
        // The result never says how many were dropped.
        for(int i=0; i<purchases.size(); ++i) {
            String originalJson = purchases.get(i).getOriginalJson();
            String signature = purchases.get(i).getSignature();
            try {
                final Signature sig = ensureSignature();
                // Google Play signed the raw JSON bytes, so the string must reach this call
                // unmodified.
                sig.update(originalJson.getBytes());
                // A failed signature, malformed Base64 or a missing key drops only this entry, and
                // the loop moves on to the next.
                if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    continue;
                }
            } catch(Exception ignored) {
                continue;
            }
            // true marks the parsed detail with isRecoveredPurchase.
            PurchaseData data = PurchaseData.make(originalJson, signature, true);
            if (data != null) {
                purchaseDataList.add(data);
            }
        }

        // Notify the purchase data array
        RecoverPurchasesResult result = new RecoverPurchasesResult();
        result.hasContinuation = false;
        // An empty list still produces a zero-length array, not null, so "nothing owned" differs
        // from the null-list case.
        result.data = new PurchaseData[purchaseDataList.size()];
        purchaseDataList.toArray(result.data);
        if (recoverId == null || recoverId.length() == 0) {
            UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                    "_PPGoogleBilling_Callback_RecoverPurchases",
                    result);
        }
        else {
            // hasCallback tells the receiver whether a recover ID comes with the event.
            result.hasCallback = true;
            UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                    "_PPGoogleBilling_Callback_RecoverPurchases",
                    recoverId, result);
        }
    }

    /**
     * Process the purchase data. (Signature association and callback event)
     */
    private void processPurchaseData(String originalJson, String signature) {
        try {
            // Every failure in this block, including an unset public key, is reported as the app
            // error code rather than a billing code.
            final Signature sig = ensureSignature();
            sig.update(originalJson.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                throw new Exception();
            }
        } catch (Exception ignored) {
            processPurchaseError(BILLING_RESPONSE_RESULT_APP_ERROR);
            return;
        }
        // false because purchases from the live purchase flow carry no recovered flag.
        PurchaseData data = PurchaseData.make(originalJson, signature, false);
        // Null covers both unparsable JSON and a non-zero purchaseState. A purchase not yet in the
        // purchased state is therefore also reported as an error here.
        if (data == null) {
            processPurchaseError(BILLING_RESPONSE_RESULT_APP_ERROR);
            return;
        }
        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                "_PPGoogleBilling_Callback_PurchaseProduct",
                data);
    }

    /**
     * Helper to report purchase error code.
     */
    private static void processPurchaseError(final int errorCodeArg) {
        // The anonymous object exposes one public errorCode field for the Unity side to read.
        UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                "_PPGoogleBilling_Callback_PurchaseProductError",
                new Object() {
                    public final int errorCode = errorCodeArg;
                });
    }

    /**
     * Helper to process purchases.
     */
    private void processPurchases(List<Purchase> purchases) {
        // Each purchase gets its own success or error event, and one failing entry does not stop
        // the others.
        for(Purchase purchase : purchases) {
            processPurchaseData(purchase.getOriginalJson(), purchase.getSignature());
        }
    }

    //endregion

    //region Purchases

     /**
     * Purchase in-app product.
     * @param productId Product detail ID of purchase.
     */
    public void purchaseProduct(String productId) {
        // Fails at once with the app error code when initialize has not run or the connection is
        // not up.
        if (billingClient == null || !billingClient.isReady()) {
            processPurchaseError(BILLING_RESPONSE_RESULT_APP_ERROR);
            return;
        }

        QueryProductDetailsParams.Product productDetail = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(productDetail);
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                int rspCodeInt = billingResult.getResponseCode();

                // Anything other than exactly one match, such as an unknown ID returning zero, is
                // treated as a failure.
                if (productDetailsList.size() != 1 || rspCodeInt != BillingClient.BillingResponseCode.OK) {
                    // Error
                    processPurchaseError(BILLING_RESPONSE_RESULT_APP_ERROR);
                }
                else {
                    ProductDetails productDetails = productDetailsList.get(0);

                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailParams =
                            ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()
                            );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailParams)
                            .build();

                    // The outcome of the flow arrives through onPurchasesUpdated, since this
                    // object is the client's listener. The BillingResult returned here is not
                    // inspected.
                    billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
                }
            }
        });
    }

    //endregion

    //region Constructor & Getter

    /**
     * Constructor is private. Obtain the instance from {@link #getInstance()}.
     * @see #getInstance()
     */
    private BillingManager() {
    }

    /**
     * Obtain the singleton instance.
     * @return BillingManager instance.
     */
    public static BillingManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    //endregion

    //region Initialize: Connect and Disconnect

    private static final String UNITY_OBJECT = "PPGoogleBillingManager";
    /**
     * True only after a setup reply with OK, and only until the service reports a disconnect.
     */
    private final AtomicBoolean mCanPurchase = new AtomicBoolean(false);
    /**
     * Guards against overlapping starts of the purchase query.
     */
    private final AtomicBoolean mIsRecovering = new AtomicBoolean(false);

    /**
     * Setup and connect the in-app-billings.
     */
    public void initialize() {
        // Create BillingClient object.
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A freshly built client is not yet connected, so this branch runs on every call.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Recovery runs even when setup failed. tryRecoverPurchases then finds the
                    // client not ready and does nothing.
                    mCanPurchase.set(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                    recoverPurchases();
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // No reconnect is attempted here. Purchases stay unavailable until initialize
                    // runs again.
                    mCanPurchase.set(false);
                }
            });
        }
    }

    /**
     * Completely disconnect and destroy the in-app-billing event.
     */
    public void uninitialize() {
        // Does nothing when initialize never ran or the client is already disconnected.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    //endregion

    //region PurchasesUpdatedListener: onPurchasesUpdated()

    /**
     * Notify purchases updated. {@link #processPurchases(List) processPurchases(List&lt;Purchase&gt;)} will be called.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int rspCodeInt = billingResult.getResponseCode();

        // Already-owned is reported with its own billing response code, the same way as every
        // other non-OK code below.
        if (rspCodeInt == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            processPurchaseError(rspCodeInt);
            return;
        }

        if (rspCodeInt != BillingClient.BillingResponseCode.OK) {
            // Return responseCode
            processPurchaseError(rspCodeInt);
        }
        else {
            // On OK, each returned purchase is verified and reported on its own.
            processPurchases(purchases);
        }
    }

    //endregion

    // Methods for Recover Purchases

    /**
     * Recover the purchase records. This method will NOT return the result detail.
     * <br/>
     * This method can called many times until it will succeed.
     */
    public void recoverPurchases() {
        // null means the result event carries no recover ID.
        tryRecoverPurchases(null);
    }

    /**
     * Recover the purchase records. You will get the result using function result.
     * The result will be notified with the result event. Event will contain an ID to recover data.
     * <br/>
     * Coroutine example:
     * <pre>
     * {@code
     * public IEnumerator RecoverPurchasesFromPlugin()
     * {
     *     BillingManager instance = BillingManager.getInstance();
     *
     *     int result = -1;
     *
     *     // Request Data
     *     string fid = instance.RecoverPurchasesWithCallback();
     *
     *     while (true) {
     *         object ret = instance.getResult(fid);
     *         yield return null;
     *
     *         // Go Next Player. (or return null to recover next frame)
     *         if (ret != null) {
     *             result = 0;
     *             break;
     *         }
     *     }
     *     yield return result;
     * }
     * }
     * </pre>
     *
     * @return Return the function ID to recover result data.
     */
    public String recoverPurchasesWithCallback() {
        // The ID is returned even when no query runs. In that case no event is ever sent for it,
        // and getResult keeps returning null.
        String recoverId = UnityCallbackManager.getInstance().acquireNewId();
        tryRecoverPurchases(recoverId);
        return recoverId;
    }

    /**
     * Query the owned in-app purchases and report them, unless a query is already being started.
     * @param recoverId Recover ID for the result, or NULL for no callback ID.
     */
    private void tryRecoverPurchases(final String recoverId)
    {
        // The get and the set are separate calls. The flag covers only the synchronous start of
        // the query below.
        if (mIsRecovering.get()) return; else mIsRecovering.set(true);

        // When not connected, nothing is sent for recoverId at all.
        if (billingClient != null  && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // Non-OK responses produce no event, so a caller polling getResult with
                        // this ID keeps seeing null.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            goRecoverPurchases(purchases, recoverId);
                        }
                    }
                });
        }

        // Cleared as soon as the asynchronous query has started, not when its response arrives. A
        // later call can therefore start another query while this one is pending.
        mIsRecovering.set(false);
    }

    //region Additional APIs

    /**
     * Tell the Google IAB system that this purchase has been properly handled.
     * It acknowledges that the purchase has been delivered to the user.
     * This is required for all in-app products and subscriptions.
     *
     * @param purchaseToken Purchase token to be acknowledge.
     */
    public void acknowledgePurchase(String purchaseToken) {
        // Does nothing when not connected. The acknowledgement result is not forwarded to Unity.
        if (billingClient != null && billingClient.isReady()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            });
        }
    }

    /**
     * Check the current status can start the purchase.
     * @return TRUE if the billing client connected successfully.
     */
    public boolean canMakePurchases() {
        return mCanPurchase.get();
    }

    /**
     * Consume an product to allow the user to purchase again.
     * @param purchaseToken Purchase token to be consumed.
     */
    public void consumePurchase(String purchaseToken) {
        // Does nothing when not connected. The consume result is not forwarded to Unity.
        if (billingClient != null && billingClient.isReady()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                }
            });
        }
    }

    /**
     * Obtain the recovered function result.
     * @param recoverId Recover ID to recover data. ({@link #requestProducts}, {@link #recoverPurchasesWithCallback})
     * @return NULL if the function is not executed. VALUE means the data is ready.
     */
    public Object getResult(String recoverId) {
        // Returns null until an event with this ID has been sent.
        return UnityCallbackManager.getInstance().recoverData(recoverId);
    }

    //endregion

    //region Requesting Product Details

    /**
     * Request product details.
     * <br/>
     * This method returns the Function ID for the operation.
     * You can obtain the results using event.
     * <br/>
     *
     * Coroutine example:
     * <pre>
     * {@code
     * public IEnumerator RequestProductsFromPlugin()
     * {
     *     BillingManager instance = BillingManager.getInstance();
     *
     *     // Request Data
     *     string fid = instance.RequestProducts(new string[] { "TEST", "FOO", "MAGIC" });
     *
     *     object data = null;
     *     while (true) {
     *         data = instance.getResult(fid);
     *         yield return null;
     *
     *         // Go Next Player. (or return null to recover next frame)
     *         if (data != null) break;
     *     }
     *
     *     yield return data;
     * }
     * }
     * </pre>
     *
     * @param productIDArray Product detail IDs to request.
     * @return Return the function ID to recover result data.
     */
    public String requestProducts(String[] productIDArray) {
        // The ID is acquired first so that even the not-ready error can be sent under it.
        String recoverId = UnityCallbackManager.getInstance().acquireNewId();

        // We can't procced now.
        if (billingClient == null || !billingClient.isReady()) {
            // The error payload is an empty object; only the event name and the ID carry meaning.
            UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                    "_PPGoogleBilling_Callback_RequestProductsError",
                    recoverId,
                    new Object() {});
            return recoverId;
        }

        // Make product details param list
        ArrayList<QueryProductDetailsParams.Product> params = new ArrayList<>(productIDArray.length);
        for (String s: productIDArray) {
            params.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(s)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(params)
                    .build();

        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                // Process the result.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                            "_PPGoogleBilling_Callback_RequestProductsError",
                            recoverId,
                            new Object() {});
                }
                else {
                    // Indexes follow the response list, not the order of the requested IDs.
                    Object[] productResults = new Object[productDetailsList.size()];
                    for (int i=productResults.length-1; i>=0; --i) {
                        ProductDetails productDetails = productDetailsList.get(i);
                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                        // A product without a one-time offer leaves a null slot, so the array
                        // length always equals the response size.
                        if (offerDetails != null) {
                            ProductResult productResult = new ProductResult();
                            productResult.productId = productDetails.getProductId();
                            productResult.title = productDetails.getTitle();
                            productResult.priceText = offerDetails.getFormattedPrice();
                            productResult.priceCurrency = offerDetails.getPriceCurrencyCode();
                            // Micros are cut down to whole cents before scaling. For example,
                            // 1,990,000 / 10000 = 199, times 0.01 = 1.99; 1,234,567 gives 123 and
                            // so 1.23.
                            productResult.priceValue = offerDetails.getPriceAmountMicros() / 10000L * 0.01;
                            productResults[i] = productResult;
                        }
                    }
                    UnityCallbackManager.getInstance().notifyUnityObject(UNITY_OBJECT,
                            "_PPGoogleBilling_Callback_RequestProducts",
                            recoverId,
                            productResults);
                }
            }
        };

        // The ID is returned before the response arrives. Results come only through the event and
        // getResult.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);

        return recoverId;
    }

    //endregion

    /**
     * Product Result Helper class for requestProducts function.
     */
    @SuppressWarnings("unused")
    private static class ProductResult {
        String productId;
        String title;
        String priceText;
        String priceCurrency;
        double priceValue;
    }
}
