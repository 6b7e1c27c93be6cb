/*
 * Smoke test with no assertions: it brings up the launcher activity through the base class and
 * prints UnityPlayer.currentActivity and the first view of the content frame.
 */
package com.jalnorix.spaceland.extras;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/**
 * The start: brings the launcher activity up under Robolectric and prints what is on it.
 * Run with: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

    @Test
    public void start() {
        System.out.println("UnityPlayer.currentActivity: " + UnityPlayer.currentActivity);
        System.out.println("content view: " + activity.findViewById(android.R.id.content));
        // Casts the content view to ViewGroup; getChildAt(0) gives null when nothing is attached.
        System.out.println("  showing: " + ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}
