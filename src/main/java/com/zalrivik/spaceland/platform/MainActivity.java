/*
 * Builds a Unity player when the activity is created and shows it as the activity's whole content
 * view.
 */
package com.zalrivik.spaceland.platform;

import android.os.Bundle;

import com.jalnorix.tech.core.CoreActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player as the activity's content.
 */
public class MainActivity extends CoreActivity
{
	/**
	 * Protected, so subclasses can reach the player after onCreate has set it.
	 */
	protected UnityPlayer mUnityPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}
}
