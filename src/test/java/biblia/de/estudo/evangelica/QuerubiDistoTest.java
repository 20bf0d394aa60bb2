/*
 * Drives the launcher activity under Robolectric as a new process would, and checks what its first
 * and second starts leave behind. resetProcess clears the BibleDatabase instance by reflection and
 * the static fields of QuerubiDisto. start runs that reset, builds the activity and pumps the main
 * looper until databaseReady is set. deleteDatabase removes the file and its SQLite side files.
 * BibleDatabaseTest imports these helpers, so both classes follow the same order: delete, start,
 * then open.
 */
package biblia.de.estudo.evangelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import biblia.de.estudo.evangelica.qualqgatel.AppUtils;
import database.BibleDatabase;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a device would, with the fixed database path under the working directory. */
@RunWith(RobolectricTestRunner.class)
public class QuerubiDistoTest {
    public static final File DATABASE = new File("data/data/biblia.de.estudo.evangelica/databases/bible.db");

    /** Clears what a fresh process would not have: the shared instance and QuerubiDisto's fields. */
    public static void resetProcess() throws Exception {
        // The field is reached by reflection and set to null, so the next getInstance builds a new
        // object and does not return the one from the earlier run.
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QuerubiDisto.databaseReady = false;
        QuerubiDisto.blessingAttempts = 0;
        DATABASE.getParentFile().mkdirs();
    }

    /** Starts QuerubiDisto in a fresh process and idles the main looper until the database is ready. */
    public static QuerubiDisto start() throws Exception {
        resetProcess();
        QuerubiDisto activity = Robolectric.buildActivity(QuerubiDisto.class).setup().get();
        // Polls for up to 30 seconds, sleeping 10 ms and idling the main looper on each pass so
        // queued main-thread tasks can run and set databaseReady; if the deadline passes, the
        // assert below fails.
        long deadline = System.currentTimeMillis() + 30000;
        while (!QuerubiDisto.databaseReady && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("database ready", QuerubiDisto.databaseReady);
        return activity;
    }

    public static void deleteDatabase() {
        // The WAL, shared-memory and rollback-journal files go too, so a leftover journal cannot
        // be applied to the next test's fresh copy.
        for (String suffix : new String[]{"", "-wal", "-shm", "-journal"}) {
            new File(DATABASE.getPath() + suffix).delete();
        }
    }

    @After
    public void tearDown() {
        deleteDatabase();
    }

    @Test
    public void firstStartCopiesDatabaseAndSecondStartIsReadyAtOnce() throws Exception {
        deleteDatabase();
        QuerubiDisto activity = start();
        SharedPreferences prefs = AppUtils.pafronTalmo.getPreferences(activity);
        assertTrue(DATABASE.isFile());
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertTrue(prefs.getBoolean("imorrermProvar", false));
        // The first start is expected to store both flags and a book count of 66.
        assertEquals(66, prefs.getInt("bookTotal", 0));

        // Only create() runs here, with no looper idling, so databaseReady must become true
        // synchronously when the copied and upgraded file already exists.
        resetProcess();
        Robolectric.buildActivity(QuerubiDisto.class).create();
        assertTrue(QuerubiDisto.databaseReady);
        // Closes the connection so tearDown can delete the files.
        BibleDatabase.getInstance(activity).close();
    }
}
