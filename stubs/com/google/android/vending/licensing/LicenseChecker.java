/*
 * Stand-in for Google Play's licence server and the License Verification Library's
 * LicenseChecker (neither is here). No licence server can be reached, so every check is refused:
 * checkAccess answers dontAllow(Policy.NOT_LICENSED) on the main thread, whatever the key, policy
 * or device.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }
}
