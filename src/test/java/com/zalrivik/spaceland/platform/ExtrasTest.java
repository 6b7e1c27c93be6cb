/*
 * Tests the Extras Google Play calls. Each sign-in must report the device model to Unity and keep
 * the same 36-character player id. Achievements must be shown with request code 9003, reported,
 * and then loaded into a buffer.
 */
package com.zalrivik.spaceland.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.jalnorix.spaceland.extras.AppTest;
import com.jalnorix.tech.util.Utilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class ExtrasTest extends AppTest {

    @Test
    public void signInReportsThePlayerEachTime() {
        assertFalse(Extras.googlePlayIsAuthenticated());
        assertNull(Extras.googlePlayPlayerId());

        Extras.googlePlaySignIn();
        idle();
        assertEquals(Build.MODEL, sent("_ReportSignIn"));
        assertTrue(Extras.googlePlayIsAuthenticated());
        String playerId = Extras.googlePlayPlayerId();
        assertEquals(36, playerId.length());

        // Cleared so the second check sees only the second sign-in's message.
        ShadowLog.clear();
        Extras.googlePlaySignIn();
        idle();
        assertEquals(Build.MODEL, sent("_ReportSignIn"));
        assertEquals(playerId, Extras.googlePlayPlayerId());
    }

    @Test
    public void achievementsAreShownReportedAndLoaded() {
        Extras.googlePlayShowAchievements();
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9003, shown.requestCode);

        // Before any load, the getter gives the DummyNull sentinel rather than null.
        assertSame(Utilities.getDummyNull(), Extras.googlePlayGetLoadedAchievements());
        Extras.googlePlayReportAchievement("first_landing");
        Extras.googlePlayLoadAchievements();
        idle();

        // The loaded callback carries an empty argument; the buffer is fetched separately.
        assertEquals("", sent("_AchievementsLoaded"));
        AchievementBuffer loaded = (AchievementBuffer) Extras.googlePlayGetLoadedAchievements();
        assertEquals(1, loaded.getCount());
        assertEquals("first_landing", loaded.get(0).getAchievementId());
    }
}
