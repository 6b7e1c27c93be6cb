/*
 * Connects Unity to Google Play Games Services for sign-in and achievements. Calls start
 * asynchronous tasks whose callbacks fill static fields and then notify the Unity object
 * GooglePlatformExtras through UnitySendMessage, so the getters only return what the last finished
 * callback stored. Sign-in goes from googlePlaySignIn to signIn to ReportUnitySignIn. Achievements
 * must be loaded, and _AchievementsLoaded received, before googlePlayGetLoadedAchievements returns
 * them.
 */
package com.zalrivik.spaceland.platform;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalnorix.tech.util.Utilities;
import com.unity3d.player.UnityPlayer;

public final class Extras
{
	private static String s_playerId;
	private static boolean s_signedIn;

	private static AchievementBuffer s_achievements;
	
	private final static int RC_ACHIEVEMENT_UI = 9003;
	private final static String UNITY_OBJECT  = "GooglePlatformExtras";
	
	/**
	 * Fetches the current player and, only on success, stores its id, marks the session signed in
	 * and sends the display name as _ReportSignIn; a failed fetch changes nothing and sends
	 * nothing.
	 */
	private static void ReportUnitySignIn()
	{
		PlayersClient client = PlayGames.getPlayersClient(UnityPlayer.currentActivity);
		
		client.getCurrentPlayer().addOnCompleteListener((task) ->
		{
			if (task.isSuccessful())
			{
				String name = task.getResult().getDisplayName();
	
				s_playerId = task.getResult().getPlayerId();
				s_signedIn = true;
	
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, "_ReportSignIn", name);
			}
		});
	}
	
	public static String googlePlayPlayerId()
	{
		return s_playerId;
	}
	
	public static boolean googlePlayIsAuthenticated()
	{
		return s_signedIn;
	}
	
	public static void googlePlaySignIn()
	{
		final Activity activity = UnityPlayer.currentActivity;
		
		// Once signed in, authentication is not checked again; the player is just fetched and
		// reported anew.
		if (!s_signedIn)
		{
			signIn(activity);
		}
		else
		{
			ReportUnitySignIn();
		}
	}
	
	public static void googlePlayShowAchievements()
	{
		final Activity activity = UnityPlayer.currentActivity;
		
		PlayGames.getAchievementsClient(activity).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
		{
			@Override
			public void onSuccess(Intent intent)
			{
				activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
			}
		});
	}
	
	public static void googlePlayReportAchievement(String achievementID)
	{
		PlayGames.getAchievementsClient(UnityPlayer.currentActivity).unlock(achievementID);
	}
	
	public static void googlePlayLoadAchievements()
	{
		final Activity activity = UnityPlayer.currentActivity;
		
		// load(false) lets the client answer from cached data; each successful load replaces the
		// stored buffer.
		PlayGames.getAchievementsClient(activity).load(false).addOnSuccessListener(activity, new OnSuccessListener<AnnotatedData<AchievementBuffer>>()
		{
			@Override
			public void onSuccess(AnnotatedData<AchievementBuffer> data)
			{
				s_achievements = data.get();
				
				UnityPlayer.UnitySendMessage(UNITY_OBJECT, "_AchievementsLoaded", "");
			}
		});
	}
	
	public static Object googlePlayGetLoadedAchievements()
	{
		// Before any load has finished, this returns the sentinel from Utilities.getDummyNull
		// instead of null.
		return s_achievements == null ? Utilities.getDummyNull() : s_achievements;
	}
	
	public static void signIn(Activity activity)
	{
		GamesSignInClient client = PlayGames.getGamesSignInClient(activity);
		
		// A silent authentication check comes first; only if it fails or reports not signed in
		// does an interactive signIn start, and only that second failure is logged.
		client.isAuthenticated().addOnCompleteListener((task) ->
		{
			if (task.isSuccessful() && task.getResult().isAuthenticated())
			{
				// Continue with Play Games Services
				ReportUnitySignIn();
				
				return;
			}

			// Not authenticated yet: ask for an interactive sign-in.
			client.signIn().addOnCompleteListener((signInTask) ->
			{
				if (signInTask.isSuccessful() && signInTask.getResult().isAuthenticated())
				{
					ReportUnitySignIn();
				}
				else
				{
					android.util.Log.d(UNITY_OBJECT, "play games v2 signed in fails");
				}
			});
		});
	}
}
