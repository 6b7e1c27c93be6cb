/* Stand-in for Play Games' AchievementsClient (not the real library): ids in memory. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public class AchievementsClient {

    private static final Set<String> unlocked = new LinkedHashSet<>();

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        unlocked.add(id);
    }

    /**
     * Lists only unlocked ids; Play Games returns all of the game's achievements with their
     * states.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Task.forResult(new AnnotatedData<>(
                new AchievementBuffer(unlocked.stream().map(Achievement::new).toList())));
    }
}
