// Stand-in for the Unity engine's receiving end, which is not rebuilt here: each message that the
// plug-in sends to the game's scripts is logged under the tag "UnitySendMessage" as
// "object.method: message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "UnitySendMessage";

	/**
	 * Only logs; Unity calls the named object's method.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i(TAG, object + "." + method + ": " + message);
	}
}
