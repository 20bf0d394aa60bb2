package biblia.de.estudo.evangelica;

import android.app.Activity;
import android.os.Bundle;

import database.BibleDatabase;

/**
 * The launcher activity. It starts the database and holds the state that BibleDatabase shares.
 */
public class QuerubiDisto extends Activity {
    // The text mode passed to AppUtils.convertText, read from preferences by BibleDatabase.
    public static String textMode;
    // Set once the database file is copied or upgraded and can be read.
    public static boolean databaseReady;
    // Empty blessing results so far, counted by BibleDatabase.getBlessing.
    public static int blessingAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDatabase.getInstance(this).initDatabase();
    }
}
