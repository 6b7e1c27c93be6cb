/*
 * Stand-in for the License Verification Library's AESObfuscator (not the library). Nothing is
 * stored by the stand-in's policy, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
