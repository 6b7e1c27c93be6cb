/*
 * Tests BillingManager against a BillingClient whose store is static state of the process, filled
 * by addProduct and payNextPurchase, so products and owned purchases carry over between tests. A
 * key pair made at class load signs purchase JSON, and its public half is put in
 * GooglePlayLicensing before each test so the manager can check signatures. Each call returns an
 * id; idle() lets the client's posted answers run, and getResult reads the payload of the last
 * message sent.
 */
package com.jalnorix.tech.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.jalnorix.spaceland.extras.AppTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public class BillingManagerTest extends AppTest {

    /** Made at run time, as the store's key would be; Unity hands its public half to the plug-in. */
    private static final KeyPair KEYS = newKeys();

    private final BillingManager billing = BillingManager.getInstance();

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA, made once per class load, so every test signs with the same pair.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    private static String sign(String json) {
        try {
            // SHA1withRSA over the UTF-8 bytes of the JSON, Base64-encoded without line breaks:
            // the form the purchase's signature field is compared against.
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KEYS.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    /** What Unity reads for the last message of this name, once the store has answered. */
    private Object payload(String method) {
        idle();
        return billing.getResult(sent(method));
    }

    private int purchaseError(String productId) throws Exception {
        billing.purchaseProduct(productId);
        // Returns the errorCode Unity would see in the last purchase-error payload.
        return (int) field(payload("_PPGoogleBilling_Callback_PurchaseProductError"), "errorCode");
    }

    /** The recovered purchase of this product, or null. */
    private JSONObject recovered(String productId) throws Exception {
        String id = billing.recoverPurchasesWithCallback();
        idle();
        Object result = billing.getResult(id);
        // A recovery started through recoverPurchasesWithCallback must be flagged hasCallback.
        assertEquals(true, field(result, "hasCallback"));
        for (Object purchase : (Object[]) field(result, "data")) {
            JSONObject detail = (JSONObject) field(purchase, "detail");
            if (detail.getString("productId").equals(productId)) {
                return detail;
            }
        }
        return null;
    }

    @Before
    public void setKey() {
        // Reset before each test because the key field is static and shared across classes.
        GooglePlayLicensing.BASE64_PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void productsAreRequestedOnceConnected() throws Exception {
        // Uninitialised first because the singleton carries over between tests. A purchase then
        // fails with 101, and a product request fails at once without idling.
        billing.uninitialize();
        assertEquals(101, purchaseError("fuel"));
        String early = billing.requestProducts(new String[] {"fuel"});
        assertEquals(early, sent("_PPGoogleBilling_Callback_RequestProductsError"));

        billing.initialize();
        idle();
        assertTrue(billing.canMakePurchases());
        // Added after initialising; the price of 1,990,000 micros is expected back as 1.99.
        BillingClient.addProduct("fuel", "Fuel pack", 1_990_000, "USD");
        String id = billing.requestProducts(new String[] {"fuel"});
        idle();

        assertEquals(id, sent("_PPGoogleBilling_Callback_RequestProducts"));
        Object product = ((Object[]) billing.getResult(id))[0];
        assertEquals("fuel", field(product, "productId"));
        assertEquals("Fuel pack", field(product, "title"));
        assertEquals("USD", field(product, "priceCurrency"));
        assertEquals(1.99, (double) field(product, "priceValue"), 1e-9);
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndOwnedUntilConsumed() throws Exception {
        billing.initialize();
        BillingClient.addProduct("shield", "Shield", 990_000, "USD");
        idle();
        // With no payNextPurchase pending, the client answers USER_CANCELED, and the manager
        // passes that code on.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, purchaseError("shield"));

        // State 0 with a matching signature makes a paid purchase that passes verification.
        BillingClient.payNextPurchase(0, BillingManagerTest::sign);
        billing.purchaseProduct("shield");
        Object purchase = payload("_PPGoogleBilling_Callback_PurchaseProduct");
        String json = (String) field(purchase, "data");
        assertEquals(sign(json), field(purchase, "signature"));
        JSONObject detail = (JSONObject) field(purchase, "detail");
        assertEquals("shield", detail.getString("productId"));
        // A new purchase has no isRecoveredPurchase key; only recovered purchases carry it, set to
        // true.
        assertFalse(detail.has("isRecoveredPurchase"));

        // Still owned until consumed, so buying again gives ITEM_ALREADY_OWNED.
        assertEquals(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, purchaseError("shield"));
        assertTrue(recovered("shield").getBoolean("isRecoveredPurchase"));

        // Consuming by the token from the JSON ends ownership, so the next attempt falls back to
        // USER_CANCELED.
        billing.consumePurchase(detail.getString("purchaseToken"));
        idle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, purchaseError("shield"));
    }

    @Test
    public void unverifiedOrPendingPurchasesAreAppErrors() throws Exception {
        billing.initialize();
        BillingClient.addProduct("forged", "Forged", 1_000_000, "USD");
        BillingClient.addProduct("pending", "Pending", 1_000_000, "USD");
        idle();

        // Signing the JSON plus a space gives a signature that does not match, so the manager
        // reports 101 instead of the purchase.
        BillingClient.payNextPurchase(0, json -> sign(json + " "));
        assertEquals(101, purchaseError("forged"));
        // A state other than 0 with a valid signature is also turned into error 101.
        BillingClient.payNextPurchase(4, BillingManagerTest::sign);
        assertEquals(101, purchaseError("pending"));

        // The client's store still owns both purchases, but recovery must leave them out.
        assertEquals(null, recovered("forged"));
        assertEquals(null, recovered("pending"));
    }
}
