/*
 * Stand-in for the Unity engine's player (not Unity itself): the view the activity shows, the
 * current activity, and UnitySendMessage, which logs each message under the tag "Unity" so that a
 * run shows what the engine would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /**
     * Unlike Unity's player, which starts the engine here, this stub only records an Activity
     * context.
     */
    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
