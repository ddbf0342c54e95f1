// Stand-in for Unity's player class, which the host provides; Unity itself is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Only the static currentActivity field exists here, with nothing else of Unity's player class.
 */
public class UnityPlayer {
	/** The running Unity activity, set by UnityPlayerNativeActivity when it is created. */
	public static Activity currentActivity;
}
