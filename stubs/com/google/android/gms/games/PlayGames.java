/* Stand-in for Play Games' PlayGames entry point (not the real library). */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    /**
     * Activity arguments are ignored here; Play Games binds clients to them.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }
}
