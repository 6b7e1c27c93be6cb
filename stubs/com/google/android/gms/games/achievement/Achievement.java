/* Stand-in for Play Games' Achievement (not the real library): an unlocked id. */
package com.google.android.gms.games.achievement;

public class Achievement {

    private final String achievementId;

    public Achievement(String achievementId) {
        this.achievementId = achievementId;
    }

    public String getAchievementId() {
        return achievementId;
    }
}
