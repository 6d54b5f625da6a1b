/*
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): the activity that the game
 * runs in, and the message channel to game objects, which here writes to the Android log under
 * the tag "UnitySendMessage".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + " " + method + " " + message);
    }
}
