package com.jalnorix.tech.googleplay;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.jalnorix.tech.core.UnityCallbackManager;
import com.unity3d.player.UnityPlayer;

/**
 * Google Play Licensing Helper.
 * <br/>
 * Provides you the license information from Google Play store.
 * <br/>
 * You can do the license verification using the methods of the class.
 * <br/>
 * <ul>
 *     <li>{@link #SALT} required to use obfuscator.</li>
 *     <li>{@link #BASE64_PUBLIC_KEY} required to check licenses.</li>
 * </ul>
 */
public final class GooglePlayLicensing {

    /**
     * Salt value for the obfuscator.
     * <br/>
     * This field must be set to use the obfuscator.
     * @see <a href="https://developer.android.com/google/play/licensing/adding-licensing.html#insert-obfuscated-key">adding-licensing; Google Documents</a>
     */
    public static byte[] SALT;

    /**
     * Base64 encoded public key.
     * <br/>
     * This field must be set to check licenses.
     * @see <a href="https://developer.android.com/google/play/licensing/licensing-verify-responses.html#KeyResponses">licensing-verify-responses; Google Documents</a>
     */
    public static String BASE64_PUBLIC_KEY;

    /**
     * Checking license starts the Unity function.
     * @return Recovery ID for license checking.
     */
    public static String checkLicense() {
        // Needs a current activity, so this must run after Unity has created one.
        Context context = UnityPlayer.currentActivity;
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // SALT and BASE64_PUBLIC_KEY must be set before this call. The same key also verifies
        // in-app purchase signatures in BillingManager.
        LicenseChecker checker = new LicenseChecker(
                context, new ServerManagedPolicy(context,
                new AESObfuscator(SALT, context.getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY
        );

        // Each call makes a new checker and a new ID. The result is delivered later under this ID.
        String recoverId = UnityCallbackManager.getInstance().acquireNewId();
        checker.checkAccess(new CheckResultCallback(recoverId));
        return recoverId;
    }

    /**
     * Get the License checking result.
     * @param recoverId License checking recovery ID.
     * @return Null if it's not ready. Or license checking result.
     * @see #checkLicense checkLicense function.
     */
    public static Object getCheckLicenseResult(String recoverId) {
        // Null until one of the callback methods has sent its result for this ID.
        return UnityCallbackManager.getInstance().recoverData(recoverId);
    }

    public static final String UNITY_OBJECT = "PPGooglePlayLicensingManager";

    //region CheckResultCallback

    /**
     * An implementation of a callback for check the license.
     * <br/>
     * Callback returns {@link CheckResult} structure. (as recoverable data object)
     * @see <a href="https://developer.android.com/google/play/licensing/adding-licensing.html#perform-license-check">adding-licensing; Google Documents</a>
     */
    private static final class CheckResultCallback implements LicenseCheckerCallback {

        private String notificationId;

        public CheckResultCallback(String notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        public void allow(int policyReason) {
            CheckResult checkResult = new CheckResult();
            // Only LICENSED maps to 1. Any other allow reason gives 0, the unknown state.
            checkResult.status = policyReason == Policy.LICENSED ? 1 : 0;
            UnityCallbackManager.getInstance().notifyUnityObject(
                    UNITY_OBJECT,
                    "_PPGooglePlay_Callback_LicensingCheck",
                    notificationId,
                    checkResult);
        }

        @Override
        public void dontAllow(int policyReason) {
            CheckResult checkResult = new CheckResult();
            // Only NOT_LICENSED maps to -1. Other denial reasons, such as a retry, give 0.
            checkResult.status = policyReason == Policy.NOT_LICENSED ? -1 : 0;
            UnityCallbackManager.getInstance().notifyUnityObject(
                    UNITY_OBJECT,
                    "_PPGooglePlay_Callback_LicensingCheck",
                    notificationId,
                    checkResult);
        }

        @Override
        public void applicationError(int errorCode) {
            CheckResult checkResult = new CheckResult();
            // status stays 0 here, so errorCode is the only sign of this path. In allow and
            // dontAllow, errorCode stays 0.
            checkResult.errorCode = errorCode;
            UnityCallbackManager.getInstance().notifyUnityObject(
                    UNITY_OBJECT,
                    "_PPGooglePlay_Callback_LicensingCheck",
                    notificationId,
                    checkResult);
        }
    }

    //endregion

    //region CheckResult

    /**
     * Structure to notify the Unity layer about the result.
     * It will contain
     * <ul>
     *     <li>status: 1/0/-1 means license-authorized/unknown/unauthorized.</li>
     *     <li>errorCode: Internal error. Some values defined at
     *         <a href="https://developer.android.com/google/play/licensing/licensing-using-lvl-classes.html#apply-license-check-results">licensing-using-lvl-classes; Google Documents</a>
     *     </li>
     * </ul>
     */
    private final static class CheckResult {
        /**
         * Set to 1, 0 or -1 by the callbacks above. It is also 0 for application errors.
         */
        public int status;
        public int errorCode;
    }

    //endregion
}
