/*
 * Exposes the platform MainActivity under this package unchanged, adding no members.
 */
package com.jalnorix.spaceland.extras;

public class MainActivity extends com.zalrivik.spaceland.platform.MainActivity {

}
