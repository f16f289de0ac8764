// Stand-in for the Unity engine (not rebuilt): the game's current activity, and messages that it
// is sent, logged under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs; Unity would invoke the named GameObject's method.
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
