/*
 * Stand-in for the License Verification Library's Obfuscator (not the library): the type that
 * ServerManagedPolicy takes.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
