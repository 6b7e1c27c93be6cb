/*
 * Stand-in for Play Games' sign-in client (not the real library): nobody is signed in at
 * first; signIn signs a local player in, named after the device model.
 */
package com.google.android.gms.games;

import android.os.Build;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class GamesSignInClient {

    /** The signed-in player, or null. */
    static Player player;

    public Task<AuthenticationResult> isAuthenticated() {
        return Task.forResult(new AuthenticationResult(player != null));
    }

    /**
     * Always succeeds here, with no UI; in Play Games the player may cancel.
     */
    public Task<AuthenticationResult> signIn() {
        if (player == null) {
            player = new Player(Build.MODEL, UUID.randomUUID().toString());
        }
        return Task.forResult(new AuthenticationResult(true));
    }
}
