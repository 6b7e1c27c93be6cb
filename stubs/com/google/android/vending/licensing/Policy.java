/*
 * Stand-in for the License Verification Library's Policy (not the library): the reasons a
 * licence check answers with.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
}
