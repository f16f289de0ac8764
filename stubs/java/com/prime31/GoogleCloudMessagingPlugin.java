// Replacement for the game's plugin class, which no registry serves: hands pushes to Unity.
package com.prime31;

import com.unity3d.player.UnityPlayer;

public class GoogleCloudMessagingPlugin {
	private static final GoogleCloudMessagingPlugin INSTANCE = new GoogleCloudMessagingPlugin();

	public static GoogleCloudMessagingPlugin instance() {
		return INSTANCE;
	}

	/** True when the game is running, after handing it the JSON; false otherwise. */
	public boolean receivedNotification(String json) {
		if (UnityPlayer.currentActivity == null) {
			return false;
		}
		UnityPlayer.UnitySendMessage("GoogleCloudMessagingPlugin", "receivedNotification", json);
		return true;
	}
}
