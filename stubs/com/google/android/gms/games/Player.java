/* Stand-in for Play Games' Player (not the real library): the local signed-in player. */
package com.google.android.gms.games;

public class Player {

    private final String displayName;
    private final String playerId;

    Player(String displayName, String playerId) {
        this.displayName = displayName;
        this.playerId = playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPlayerId() {
        return playerId;
    }
}
