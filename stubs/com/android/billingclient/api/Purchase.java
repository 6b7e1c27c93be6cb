/* Stand-in for Google Play Billing's Purchase (not the real library): a test-paid purchase. */
package com.android.billingclient.api;

public final class Purchase {
    final String productId;
    private final String originalJson;
    private final String signature;

    Purchase(String productId, String originalJson, String signature) {
        this.productId = productId;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
