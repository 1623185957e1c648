/*
 * Exercises c against two copies of the same settings: the app's SharedPreferences named "prefs"
 * and files in a "store" folder on external storage. Each test switches the storage's mount state
 * through ShadowEnvironment. The tests write through c, then wipe or change one copy behind its
 * back and check what c and the other copy hold afterwards. The keys "t" and "t2" are read or set
 * straight in the preferences. The card copy is only ever inspected as raw files.
 */
package com.ta.utdid2.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The settings store c, with the app's own context, through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences name as passed to c, so this handle reads and alters the app copy directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    @Before
    public void mountCard() {
        // Starts each test with storage mounted; tests that unmount or make it read-only set the
        // state themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private c open(boolean t2) {
        // "store" is the folder under external storage and "prefs" the preferences name; t2 is the
        // last constructor flag.
        return new c(app, "store", "prefs", false, t2);
    }

    private File[] cardFiles() {
        // Null if the folder was never created, so callers index it only after a commit with
        // storage mounted.
        return new File(Environment.getExternalStorageDirectory(), "store").listFiles();
    }

    private void wipeAppCopy() {
        // commit() is synchronous, so the wipe is complete before the next read.
        prefs.edit().clear().commit();
    }

    @Test
    public void keepsSettingsInBothCopies() throws Exception {
        c store = open(false);
        store.putString("k1", "v1");
        store.putString("k2", "v2");
        assertTrue(store.commit());

        store = open(false);
        assertEquals("v1", store.getString("k1"));
        assertEquals("v2", store.getString("k2"));
        // Reads the single card file as UTF-8, and the assert message prints its contents on
        // failure.
        String card = new String(Files.readAllBytes(cardFiles()[0].toPath()), "UTF-8");
        assertTrue(card, card.contains("k1") && card.contains("v1") && card.contains("k2"));

        store.remove("k1");
        store.commit();
        // After removal the getter is expected to give the empty string, not null.
        assertEquals("", store.getString("k1"));

        wipeAppCopy();
        // With the app copy wiped, the value is expected to come back from the card.
        assertEquals("v2", store.getString("k2"));
    }

    @Test
    public void keyTIsRefused() {
        c store = open(true);
        store.putString("t", "x");
        store.commit();
        assertFalse(prefs.contains("t"));

        // A plain commit with t2 false is expected to leave a long under "t" in the app copy; a
        // remove with t2 true must not change it.
        open(false).commit();
        long t = prefs.getLong("t", 0);
        store = open(true);
        store.remove("t");
        store.commit();
        assertEquals(t, prefs.getLong("t", 0));
    }

    @Test
    public void newerTCopyWinsBothWays() throws Exception {
        c store = open(false);
        store.putString("k", "one");
        store.commit();
        open(false);

        // With storage unmounted, "two" can reach only the app copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Puts at least 2 ms of clock time between the two writes.
        Thread.sleep(2);
        store = open(false);
        store.putString("k", "two");
        store.commit();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = open(false);
        // The store opened while both copies exist is expected to keep "two" after the app copy is
        // wiped.
        wipeAppCopy();
        assertEquals("two", store.getString("k"));

        // A fresh open alone, with no commit, is expected to write "two" back into the app copy.
        open(false);
        assertEquals("two", prefs.getString("k", ""));
    }

    @Test
    public void olderNonZeroT2WinsInT2Mode() {
        c store = open(true);
        store.putString("k", "card");
        store.commit();

        // A nonzero t2 of 1 makes the app copy's value win on the next open with t2 true.
        prefs.edit().putString("k", "app").putLong("t2", 1).commit();
        store = open(true);
        wipeAppCopy();
        assertEquals("app", store.getString("k"));

        // A larger t2 does not win: the open is expected to restore "app" over "newer".
        prefs.edit().putString("k", "newer").putLong("t2", Long.MAX_VALUE).commit();
        open(true);
        assertEquals("app", prefs.getString("k", ""));
    }

    @Test
    public void cardStates() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        c store = open(false);
        store.putString("k", "app only");
        store.commit();
        assertEquals("app only", store.getString("k"));
        wipeAppCopy();
        // Unmounted storage kept no card copy, so nothing is left once the app copy is wiped.
        assertEquals("", store.getString("k"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = open(false);
        store.putString("k", "card");
        store.commit();
        open(false);
        // With a read-only card, this commit is expected not to reach the card, which still
        // answers "card".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        store = open(false);
        store.putString("k", "not on card");
        store.commit();
        wipeAppCopy();
        assertEquals("card", store.getString("k"));
    }

    @Test
    public void deletedCardFileIsWrittenAgain() {
        c store = open(false);
        store.putString("k", "v");
        store.commit();
        assertTrue(cardFiles()[0].delete());

        store.putString("k2", "v2");
        // A put alone, with no commit, is expected to recreate the deleted card file.
        assertEquals(1, cardFiles().length);
    }
}
