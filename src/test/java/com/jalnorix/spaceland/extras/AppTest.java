/*
 * Base class for the Robolectric tests in this document. Before each test it builds a fresh
 * launcher activity, and it gives helpers that drain the main looper and read back what was logged
 * under the "Unity" tag.
 */
package com.jalnorix.spaceland.extras;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the launcher activity, as Android does, before each test, and reads what Unity was sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;

    @Before
    public void startActivity() {
        // setup() drives the activity through create, start, resume and visible, so the Unity view
        // is in place before any test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what waits on the main thread, such as the services' listeners. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The argument of the last message Unity was sent for this method, or null when none. */
    protected static String sent(String method) {
        String argument = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The method name is searched with its leading dot and opening bracket, so
            // "Game._Loaded(abc)" matches "_Loaded" at index 4.
            int start = item.msg.indexOf("." + method + "(");
            if (start >= 0) {
                // Skips the 4 + 7 + 2 characters up to the bracket and drops the last one, giving
                // "abc"; "Game._Nothing()" gives "". The loop goes on after a match, so the last
                // message wins.
                argument = item.msg.substring(start + method.length() + 2, item.msg.length() - 1);
            }
        }
        return argument;
    }

    /** A field of a payload Unity reads, as Unity does, whatever its access. */
    protected static Object field(Object payload, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = payload.getClass().getDeclaredField(name);
        // Lets private payload fields be read.
        field.setAccessible(true);
        return field.get(payload);
    }
}
