// Stand-in for Unity's player class, which the Unity host supplies at run time; it is not rebuilt
// here. It holds only what the plug-in uses, and hands each message on to android.util.Log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
