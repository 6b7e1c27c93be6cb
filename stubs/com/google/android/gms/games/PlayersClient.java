/* Stand-in for Play Games' PlayersClient (not the real library). */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {

    /** Fails while nobody is signed in. */
    public Task<Player> getCurrentPlayer() {
        Player player = GamesSignInClient.player;
        return player == null
                ? Task.forException(new IllegalStateException("Not signed in"))
                : Task.forResult(player);
    }
}
