/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine provides at run time.
 * Only the static currentActivity that the project reads; the game (or the example) sets it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Nothing in this stub sets it; in Unity the player sets it itself.
	 */
	public static Activity currentActivity;
}
