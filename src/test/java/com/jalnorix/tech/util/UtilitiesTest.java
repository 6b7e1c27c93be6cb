/*
 * Tests Utilities on Robolectric's device: the display diagonal and version string, opening a URL
 * and sharing through intents, reading a level from assets, and checking the main expansion file
 * on external storage.
 */
package com.jalnorix.tech.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.jalnorix.spaceland.extras.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class UtilitiesTest extends AppTest {

    /**
     * mdpi is 160 dpi with one pixel per dp: the diagonal of 300 by 400 is 500 pixels, and 500 /
     * 160 = 3.125 inches.
     */
    @Test
    @Config(qualifiers = "w300dp-h400dp-mdpi")
    public void deviceAnswersItsDiagonalAndVersion() {
        // 300 by 400 pixels at 160 dots per inch
        assertEquals(3.125f, Utilities.getDisplayDiagonal(), 0.001f);
        assertEquals("1.2.0", Utilities.getVersionString());
    }

    @Test
    public void openUrlStartsAViewAndFailsWithoutABrowser() {
        assertTrue(Utilities.openUrl("https://spaceland.example/news"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://spaceland.example/news", started.getDataString());

        // With activities checked, starting an intent that no activity handles throws, and openUrl
        // must report false rather than propagate it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(Utilities.openUrl("https://spaceland.example/news"));
    }

    @Test
    public void shareSendsTextAloneOrWithAnImage() {
        // A null image path shares plain text only.
        Utilities.share(null, "My score: 120");
        // share wraps the SEND intent in a chooser, so the intent under test is the chooser's
        // EXTRA_INTENT.
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("My score: 120", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", text.getType());

        Utilities.share("/sdcard/shot.png", "Look");
        Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        // The image path is sent as a file Uri in EXTRA_STREAM, next to the text.
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", image.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void getBytesReadsTheLevelFromLevelsOn() throws Exception {
        // Only the part from Levels/ on counts, so the jar prefix is ignored and the bytes match
        // the asset file in the source tree.
        byte[] level = Utilities.getBytes("jar:file:///data/app/base.apk!/assets/Levels/level1.bytes");

        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Levels/level1.bytes").toPath()), level);
        // A missing asset gives null rather than throwing.
        assertNull(Utilities.getBytes("Levels/none.bytes"));
    }

    @Test
    public void checkObbFindsTheCurrentMainFileAndDeletesOutdatedOnes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // A failure comes back as a message string; null means the current file was found.
        assertEquals("External Storage Not Mounted", Utilities.checkObb());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obbs = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.jalnorix.spaceland.extras");
        assertTrue(obbs.mkdirs());
        // The main.11 file is not the current one, so the check deletes it and, with no main.12
        // present, reports it as not found.
        File outdated = new File(obbs, "main.11.com.jalnorix.spaceland.extras.obb");
        Files.write(outdated.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        assertEquals("Expansion File Not Found", Utilities.checkObb());
        assertFalse(outdated.exists());

        File current = new File(obbs, "main.12.com.jalnorix.spaceland.extras.obb");
        Files.write(current.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        // With main.12 present the result is null and the file is kept.
        assertNull(Utilities.checkObb());
        assertTrue(current.exists());

        // Exactly one media-scan broadcast is sent, for the deleted outdated file, so the media
        // store drops it.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(outdated), broadcasts.get(0).getData());
    }
}
