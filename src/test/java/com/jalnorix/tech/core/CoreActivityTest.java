/*
 * Tests MainActivity as the plug-in facade. The launcher must show the UnityPlayer view
 * immersively, and activity results must reach only a processor that claims them. Registered
 * processors must come back after a parcelled save and restore, and UnityCallbackManager must hand
 * out each notification's data once and then reuse the freed ids.
 */
package com.jalnorix.tech.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.jalnorix.spaceland.extras.AppTest;
import com.jalnorix.spaceland.extras.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CoreActivityTest extends AppTest {

    /** Claims request code 7 and counts what it claimed; kept across the activity's save. */
    public static class Processor implements PluginActivityResultProcessor, Parcelable {
        /**
         * Only claimed goes into the parcel, so lastRequestCode is 0 after a restore.
         */
        int claimed;
        int lastRequestCode;

        @Override
        public boolean processResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Recorded before the check, so a declined code is still visible to the test.
            lastRequestCode = requestCode;
            if (requestCode != 7) {
                return false;
            }
            claimed++;
            return true;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(claimed);
        }

        public static final Creator<Processor> CREATOR = new Creator<Processor>() {
            public Processor createFromParcel(Parcel parcel) {
                Processor processor = new Processor();
                processor.claimed = parcel.readInt();
                return processor;
            }

            public Processor[] newArray(int size) {
                return new Processor[size];
            }
        };
    }

    /**
     * The shadow answers RESULT_OK to the request just started, so the activity handles it as a
     * returned result with this request code.
     */
    private static void deliver(Activity activity, int requestCode) {
        Intent intent = new Intent("pick" + requestCode);
        activity.startActivityForResult(intent, requestCode);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void startShowsTheUnityPlayerImmersively() {
        ViewGroup content = activity.findViewById(android.R.id.content);

        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(UnityPlayer.class, content.getChildAt(0).getClass());
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                content.getSystemUiVisibility());
    }

    @Test
    public void resultsGoToTheClaimingProcessorOnly() {
        // Delivered before any processor is registered, so it must not be counted; claimed ends at
        // 1, not 2.
        deliver(activity, 7);
        Processor processor = activity.registerActivityResultProcessor(Processor.class);
        // Registering a class a second time gives back the instance made the first time.
        assertSame(processor, activity.registerActivityResultProcessor(Processor.class));

        deliver(activity, 7);
        // Code 8 reaches the processor, which declines it; lastRequestCode becomes 8 while claimed
        // stays 1.
        deliver(activity, 8);

        assertEquals(1, processor.claimed);
        assertEquals(8, processor.lastRequestCode);
    }

    @Test
    public void processorsSurviveSaveAndRestore() {
        // Uses its own controller rather than the base class's activity, so this instance's state
        // can be saved.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Processor processor = controller.get().registerActivityResultProcessor(Processor.class);
        deliver(controller.get(), 7);

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Writing the Bundle to a Parcel and reading it back forces Processor's writeToParcel and
        // CREATOR to run, as a process restart would. The test's class loader is what lets the
        // Bundle find Processor.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        deliver(again, 7);

        Processor restoredProcessor = again.registerActivityResultProcessor(Processor.class);
        assertNotSame(processor, restoredProcessor);
        // One claim before the save plus one after the restore gives 2; this holds only if the
        // count came back from the parcel.
        assertEquals(2, restoredProcessor.claimed);
    }

    @Test
    public void callbackDataIsRecoveredOnceAndIdsAreReused() {
        UnityCallbackManager manager = UnityCallbackManager.getInstance();

        String id = manager.notifyUnityObject("Game", "_Loaded", (Object) "level 3");
        // The id returned is also the argument Unity is sent.
        assertEquals(id, sent("_Loaded"));
        assertEquals("level 3", manager.recoverData(id));
        // Recovering removes the data, so a second read gives null.
        assertNull(manager.recoverData(id));

        String unread = manager.notifyUnityObject("Game", "_Loaded", (Object) "level 4");
        // Releasing an id without reading it drops its data, and the next acquire hands the same
        // id out again.
        manager.releaseId(unread);
        assertEquals(unread, manager.acquireNewId());
        assertNull(manager.recoverData(unread));
        // A null payload gives no id, but Unity is still sent the message, with an empty argument.
        assertNull(manager.notifyUnityObject("Game", "_Nothing", (Object) null));
        assertEquals("", sent("_Nothing"));
    }
}
