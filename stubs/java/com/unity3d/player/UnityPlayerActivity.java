// Stand-in for Unity's game activity, the launch activity: current while it lives.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}

	@Override
	protected void onDestroy() {
		UnityPlayer.currentActivity = null;
		super.onDestroy();
	}
}
