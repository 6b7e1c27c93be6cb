/*
 * Stand-in for the Java half of the Epic Online Services SDK (not the real SDK): init only.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;

public final class EOSSDK {

    private EOSSDK() {
    }

    public static void init(Activity activity) {
        // Nothing to set up: the stand-in has no native SDK to hand the activity to.
    }
}
