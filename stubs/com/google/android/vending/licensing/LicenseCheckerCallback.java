/*
 * Stand-in for the License Verification Library's LicenseCheckerCallback (not the library).
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
