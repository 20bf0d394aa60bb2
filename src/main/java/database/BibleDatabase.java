/*
 * Manages one prebuilt SQLite Bible database. initDatabase either copies bible.db from assets into
 * the app's databases directory or, for an existing file, loads the bless.sql statements into a
 * bless table. Both routes are tracked by the isUpgraded preference. A single connection in db is
 * shared through a reference counter: some readers open it lazily, while getVerse, saveNote, the
 * toggle methods and others use db directly and need it already open. Book ids, numbers, names and
 * chapter counts are cached in SharedPreferences after their first query. Text shown to the user
 * passes through AppUtils.convertText with the static QuerubiDisto.textMode.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.de.estudo.evangelica.QuerubiDisto;
import biblia.de.estudo.evangelica.R;
import biblia.de.estudo.evangelica.qualqgatel.AppUtils;
import biblia.de.estudo.evangelica.qualqgatel.ErrorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabase extends SQLiteOpenHelper {
    /**
     * Process-wide instance created by getInstance; it keeps the Context from the first call.
     */
    private static BibleDatabase instance;
    /**
     * Shared connection. openDatabase opens it and closeDatabase or close() close it. Methods that
     * use it without checking need a prior openDatabase.
     */
    private SQLiteDatabase db;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Copy of the isUpgraded preference. populateBlessings and getBlessing reread it so they see a
     * value that DatabaseInitTask wrote after construction.
     */
    private boolean upgraded;
    private final AppUtils utils = AppUtils.pafronTalmo;
    private final ErrorLogger logger = ErrorLogger.pafronTalmo;

    // Contador de referências (thread-safe)
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Empty because the schema arrives inside the copied asset file; queries in this class use the
     * connection from openDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    /**
     * Empty: the version stays 1, and content updates are driven by the isUpgraded flag and
     * populateBlessings instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * Reads isUpgraded and the text mode once. The mode goes into the static
     * QuerubiDisto.textMode, which every convertText call here uses; it falls back to "DEFAULT"
     * when the preference is unset.
     */
    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = utils.getPreferences(context);
        // Este flag indica se a cópia/atualização inicial já foi executada.
        upgraded = prefs.getBoolean("isUpgraded", false);
        QuerubiDisto.textMode = prefs.getString("havancamAnatem", "DEFAULT");

        // getDatabasePath creates the databases directory that copyDatabaseFromAssets writes into.
        context.getDatabasePath("bible.db");

    }

   
    @Override
    public synchronized void close() {
        // This closes the shared connection regardless of openCount, and resets the counter so
        // that the next openDatabase opens it again.
        if (db != null) {
            db.close();
        }
        openCount.set(0);
        super.close();
    }

    /**
     * Creates the instance lazily under the class lock. Contexts passed on later calls are
     * ignored, because the first one is kept.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Returns true when the file exists, is not a directory and opens read-write. On the way it
     * sets locale, locking and user version 1 on the file. If opening throws, the error is logged
     * and the result is false. The fixed path has to be the same one openDatabase and
     * copyDatabaseFromAssets use.
     */
    private boolean checkDatabaseFile() {
        SQLiteDatabase checkDB = null;
        try {
            File dbFile = new File("data/data/biblia.de.estudo.evangelica/databases/bible.db");
            if (dbFile.exists() && !dbFile.isDirectory()) {
                checkDB = SQLiteDatabase.openDatabase("data/data/biblia.de.estudo.evangelica/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                // Keeps the file's user_version equal to the version 1 given to the
                // SQLiteOpenHelper constructor, so the helper would see no upgrade if it opened
                // this file.
                checkDB.setVersion(1);
            } else return false;
        } catch (SQLiteException e) {
            logger.logError(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        // If openDatabase threw, checkDB is still null and false is returned. If a later setup
        // call threw, the handle was already assigned, so it is closed and still counts as
        // present.
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Copies the asset over the target path 1 KB at a time and replaces any existing file. An
     * IOException is logged and then rethrown as an Error, which propagates out of
     * DatabaseInitTask.doInBackground.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream inputStream = context.getAssets().open("bible.db");
            OutputStream outputStream = new FileOutputStream("data/data/biblia.de.estudo.evangelica/databases/bible.db");
            byte[] buffer = new byte[1024];
            int length;
            // InputStream.read returns -1 at end of stream, which ends the loop.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            logger.logError(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Creates the bless table if it is missing and executes each line of bless.sql as its own
     * statement, all inside one transaction. The finally block ends the transaction, releases the
     * reference and sets isUpgraded, so initDatabase will not start the task again for this
     * reason.
     */
    private void populateBlessings() {
        // Recheca se a atualização já foi processada
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                openDatabase(); // incrementa referência
                // A non-exclusive transaction under WAL lets readers keep going while the batch
                // runs. Grouping every line into one transaction avoids a commit per insert.
                db.beginTransactionNonExclusive();
                db.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                String text = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(text);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    // execSQL runs a single statement, so bless.sql must hold exactly one complete
                    // statement per line.
                    db.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                logger.logError(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                db.setTransactionSuccessful();
                db.endTransaction();
                closeDatabase(); // decrementa referência
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Decodes the whole stream as UTF-8 into one String, 2048 chars per read. The input stream is
     * closed even when a read fails. All of bless.sql is held in memory this way.
     */
    private static String readStream(InputStream stream) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            int n;
            while ((n = bufferedReader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            stream.close();
        }
        return writer.toString();
    }

    /**
     * Only the call that moves the counter from 0 to 1 opens the file; later calls just count. If
     * opening fails, the error is logged, the count stays raised and db keeps its previous value.
     * Each call must be matched by one closeDatabase.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            // Abre o database apenas quando a primeira requisição acontece
            try {
                db = SQLiteDatabase.openDatabase("data/data/biblia.de.estudo.evangelica/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                // WAL lets reads run while a write is in progress. SQLite stores this journal mode
                // in the file itself, so it persists across opens.
                db.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logError(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * The connection closes only when the counter drops to 0. Calls must balance openDatabase:
     * since only the step to 1 opens and the step to 0 closes, one unmatched call shifts the
     * counter so that later opens or closes do not happen.
     */
    public void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            // Fecha o database apenas quando nenhum componente estiver usando
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reports the state of the connection itself, not the reference count.
     */
    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Does the file check and the copy or blessing load off the main thread. onPostExecute then
     * marks the database ready and caches the book total on the main thread.
     */
    private class DatabaseInitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // A missing or unopenable file gets a fresh copy from assets. isUpgraded is then set
            // directly, so populateBlessings is not run over the freshly copied file.
            if (!checkDatabaseFile()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                populateBlessings();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // These flags are set only after doInBackground has finished, so anything waiting on
            // QuerubiDisto.databaseReady sees the file in place.
            prefs.edit().putBoolean("imorrermProvar", true).apply();
            QuerubiDisto.databaseReady = true;
            // A bookTotal of 0 means not yet computed. getBookCount needs a non-null db, so the
            // count is read between an openDatabase and closeDatabase pair and stored once.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                int books = getBookCount();
                prefs.edit().putInt("bookTotal", books).apply();
                closeDatabase();
            }
        }
    }

    /**
     * checkDatabaseFile runs synchronously on the caller's thread and briefly opens the file.
     * upgraded is the value read at construction. With the file present and upgraded true,
     * readiness is set at once and no task starts.
     */
    public void initDatabase() {
        // Dispara a task apenas se o arquivo não existir ou a atualização ainda não foi feita.
        if (!checkDatabaseFile() || !upgraded) {
            new DatabaseInitTask().execute();
        } else {
            prefs.edit().putBoolean("imorrermProvar", true).apply();
            QuerubiDisto.databaseReady = true;
        }
    }

    /**
     * BETWEEN is inclusive: 1 and 39 returns books with _id 1 through 39, and start greater than
     * end returns no rows. The method opens the database if needed and keeps the reference it
     * took. It returns null if opening failed; otherwise it returns a cursor at its first row,
     * which the caller closes.
     */
    public Cursor getBooksInRange(int startBookId, int endBookId) {
        String[] columns = new String[]{"_id", "nombre"};
        if (db == null || !db.isOpen()) {
            openDatabase();
        }
        Cursor cursor = null;
        if (db != null && db.isOpen()) {
            cursor = db.query("libros", columns, "_id BETWEEN " + startBookId + " AND " + endBookId, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Converts the book number into the libros _id through the cached getBookIdByNumber, then
     * selects one verse through db directly. The returned cursor is at its first row, or empty if
     * nothing matched, and the caller closes it. Verse text here is not converted.
     */
    public Cursor getVerse(int bookNumberId, int chapter, int verse) {
        int bookId = getBookIdByNumber(bookNumberId);
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = db.query("versiculos", columns, "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Here book is compared directly with libro, so it is a libros _id, not a book number as in
     * getVerse. Each row is copied into a MatrixCursor with texto run through convertText. The
     * source cursor is closed, so the result stays readable after the connection closes. No ORDER
     * BY is given.
     */
    public Cursor getChapterVerses(int book, int chapter) {
        // Reloads the preferences object. The conversion below reads the static
        // QuerubiDisto.textMode, not a value from this object.
        prefs = utils.getPreferences(context);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = db.query("versiculos", columns, "libro = " + book + " AND capitulo = " + chapter, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String verseText = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                verseText = utils.convertText(verseText, QuerubiDisto.textMode);
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int verseNumber = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNum = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int bookId = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                matrixCursor.addRow(new Object[]{id, verseNumber, chapterNum, bookId, verseText, bis, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return matrixCursor;
    }

    /**
     * This column list has no mark column, so getColumnIndexOrThrow("mark") on the returned cursor
     * throws.
     */
    public Cursor getVerseById(int id) {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor cursor = db.query("versiculos", columns, "_id = " + id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * The answer is cached under "rsuplicaPatern_" plus the id; for example, id 5 uses key
     * rsuplicaPatern_5. 0 stands for "not cached", so a real book_number of 0 would be queried
     * every time. The result is 0 when no row matches or no connection could be opened.
     */
    public int getBookNumberById(int bookId) {
        int bookNumber = prefs.getInt("rsuplicaPatern_" + bookId, 0);
        if (bookNumber == 0) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("rsuplicaPatern_" + bookId, bookNumber).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookNumber;
    }

    /**
     * Inverse of getBookNumberById, cached under "venganoBaixa_" plus the book number, with 0
     * again meaning not cached or not found.
     */
    public int getBookIdByNumber(int bookNumber) {
        int bookId = prefs.getInt("venganoBaixa_" + bookNumber, 0);
        if (bookId == 0) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    prefs.edit().putInt("venganoBaixa_" + bookNumber, bookId).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookId;
    }

    /**
     * The name is converted before it is cached under "ccremoMiser_" plus the id. The stored form
     * therefore keeps the text mode that was active at the first lookup, even if textMode changes
     * later. The result is null when no row matches.
     */
    public String getBookName(int bookId) {
        String bookName = prefs.getString("ccremoMiser_" + bookId, null);
        if (bookName == null) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = cursor.getString(0);
                    bookName = utils.convertText(bookName, QuerubiDisto.textMode);
                    prefs.edit().putString("ccremoMiser_" + bookId, bookName).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookName;
    }

    /**
     * Same as getBookName but keyed by book_number, cached under "satendemVotaste_" plus the
     * number.
     */
    public String getBookNameByNumber(int bookNumber) {
        String bookName = prefs.getString("satendemVotaste_" + bookNumber, null);
        if (bookName == null) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }
            if (db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = cursor.getString(0);
                    bookName = utils.convertText(bookName, QuerubiDisto.textMode);
                    prefs.edit().putString("satendemVotaste_" + bookNumber, bookName).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return bookName;
    }

    /**
     * Counts distinct capitulo values for the book; chapters numbered 1 through 50 give 50. A
     * result of 0 is never cached, so a book with no verses is queried on every call.
     */
    public int getChapterCount(int bookId) {
        int chapterCount = prefs.getInt("pbuscaraCarnei_" + bookId, 0);
        if (chapterCount == 0) {
            if (db == null || !db.isOpen()) {
                openDatabase();
            }
            if (db != null && db.isOpen()) {
                Cursor query = db.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId, null);
                if (query != null && query.moveToFirst()) {
                    chapterCount = query.getInt(0);
                    prefs.edit().putInt("pbuscaraCarnei_" + bookId, chapterCount).apply();
                }
                if (query != null) query.close();
            }
        }
        return chapterCount;
    }

    /**
     * GROUP BY capitulo yields one row per chapter. For the bare _id column SQLite takes the value
     * from some row of each group.
     */
    public Cursor getChapters(int bookId) {
        String[] columns = new String[]{"_id", "capitulo"};
        Cursor cursor = db.query("versiculos", columns, "libro = " + bookId, null, "capitulo", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Saves one note per book number, chapter and verse. findNoteId returns 0 when no note exists,
     * which selects the insert; otherwise that row is updated. The date is stored in local time as
     * yyyy-MM-dd HH:mm:ss.
     */
    public void saveNote(int bookNumber, int chapterNum, int verseNumber, String note) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentDate = new Date();
        int existingNoteId = findNoteId(bookNumber, chapterNum, verseNumber);
        ContentValues values = new ContentValues();
        values.put("book_number", bookNumber);
        values.put("chapter", chapterNum);
        values.put("verse", verseNumber);
        values.put("text", note);
        values.put("date", sdf.format(currentDate));

        if (existingNoteId == 0) {
            try {
                db.beginTransaction();
                db.insert("notas", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            try {
                db.beginTransaction();
                db.update("notas", values, "_id = " + existingNoteId, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the _id of the first matching note, or 0 when none matches.
     */
    public int findNoteId(int bookNumber, int chapterNum, int verseNumber) {
        Cursor cursor = db.rawQuery("SELECT _id FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapterNum + " AND verse = " + verseNumber, null);
        int noteId = 0;
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        return noteId;
    }

    /**
     * Deletes by note _id; an id with no row changes nothing.
     */
    public void deleteNote(int noteId) {
        try {
            db.beginTransaction();
            db.delete("notas", "_id = " + noteId, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For each note in _id order, fetches its verse through getVerse and merges the verse columns
     * with the note text and a date in the form "(" + formatDate(date) + ")". The column names
     * follow the verse layout, with notas and date added at the end. Verse text here is not
     * converted.
     */
    public Cursor getAllNotes() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor cursor = db.query("notas", columns, null, null, null, null, "_id");
        Cursor verseCursor = null;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int bookNumber = cursor.getInt(cursor.getColumnIndexOrThrow("book_number"));
                int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
                int verse = cursor.getInt(cursor.getColumnIndexOrThrow("verse"));
                // Closes the previous verse cursor before fetching the next, so only one is open
                // at a time; the last one is closed after the loop.
                if (verseCursor != null) verseCursor.close();
                verseCursor = getVerse(bookNumber, chapter, verse);
                int id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int verseNumber = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapterNum = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int bookId = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String verseText = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                String dateValue = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                dateValue = "(" + utils.formatDate(dateValue) + ")";
                String noteText = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                matrixCursor.addRow(new Object[]{id, verseNumber, chapterNum, bookId, verseText, bis, mark, noteText, dateValue});
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (verseCursor != null) verseCursor.close();
        return matrixCursor;
    }

    /**
     * Returns 0 when db is null; this method never opens the connection itself.
     */
    public int getBookCount() {
        int count = 0;
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (cursor != null) cursor.close();
        }
        return count;
    }

    /**
     * Reads the current bis value, writes the opposite ("1" or "0") for that verse _id, and
     * returns the new state.
     */
    public boolean toggleBookmark(String verseId) {
        ContentValues values = new ContentValues();
        boolean isBookmarked = isBookmarked(verseId);
        if (!isBookmarked) {
            values.put("bis", "1");
            isBookmarked = true;
        } else {
            values.put("bis", "0");
            isBookmarked = false;
        }
        try {
            db.beginTransaction();
            db.update("versiculos", values, "_id = ?", new String[]{verseId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return isBookmarked;
    }

    /**
     * Sets mark to the caller's markValue when the verse is unmarked, or to 0 otherwise, and
     * returns the new state. With a markValue of 0 the method returns true while isMarked still
     * reads the row as unmarked.
     */
    public boolean toggleMark(String verseId, int markValue) {
        ContentValues values = new ContentValues();
        boolean isMarked = isMarked(verseId);
        if (!isMarked) {
            // isMarked treats any nonzero mark as marked, as getMarkedVerses does, so a second
            // call clears it whatever markValue was.
            values.put("mark", markValue);
            isMarked = true;
        } else {
            values.put("mark", "0");
            isMarked = false;
        }
        try {
            db.beginTransaction();
            db.update("versiculos", values, "_id = ?", new String[]{verseId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return isMarked;
    }

    /**
     * Compares bis as a string with "1"; a missing row yields false.
     */
    public boolean isBookmarked(String verseId) {
        String[] columns = new String[]{"bis"};
        Cursor cursor = db.query("versiculos", columns, "_id = ?", new String[]{verseId}, null, null, null);
        boolean result = false;
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getString(0).equals("1")) {
                result = true;
            }
        }
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * Any nonzero integer in mark counts as marked; a missing row yields false.
     */
    public boolean isMarked(String verseId) {
        String[] columns = new String[]{"mark"};
        Cursor cursor = db.query("versiculos", columns, "_id = ?", new String[]{verseId}, null, null, null);
        boolean result = false;
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getInt(0) != 0) {
                result = true;
            }
        }
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * Returns raw rows with bis = 1, without text conversion, with the cursor at its first row;
     * the caller closes it.
     */
    public Cursor getBookmarkedVerses() {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = db.query("versiculos", columns, "bis = 1", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns raw rows with any nonzero mark, without text conversion; the caller closes the
     * cursor.
     */
    public Cursor getMarkedVerses() {
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = db.query("versiculos", columns, "mark != 0", null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns five strings, namely verse number, libro id, chapter, book name and converted text,
     * or an empty list. The least-sent row is chosen, with random tie-breaks, and its sent count
     * is then raised, so all rows rotate. For example, with sent values 0, 0 and 1, one of the two
     * 0 rows is chosen and becomes 1.
     */
    public ArrayList<String> getBlessing() {
        ArrayList<String> result = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (db != null) {
            if (upgraded && tableExists(db, "bless")) {
                try {
                    Cursor cursor = db.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    Cursor verseCursor = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        // Column indexes follow the CREATE TABLE order id, book, chapter, verse,
                        // sent. The book column is passed to getVerse as a book number, and the
                        // TEXT verse column is read as an int.
                        verseCursor = getVerse(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                            result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                            result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                            // libro comes back as a string and is parsed to an int so the cached
                            // getBookName can supply the display name.
                            String bookName = getBookName(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro"))));
                            result.add(bookName);
                            String verseText = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                            verseText = utils.convertText(verseText, QuerubiDisto.textMode);
                            result.add(verseText);

                            ContentValues values = new ContentValues();
                            // Incrementa o contador de envios
                            values.put("sent", cursor.getInt(4) + 1);
                            String whereClause = "id=?";
                            String[] whereArgs = new String[]{String.valueOf(cursor.getInt(0))};
                            try {
                                db.beginTransaction();
                                db.update("bless", values, whereClause, whereArgs);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }
                    if (verseCursor != null) {
                        verseCursor.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Retries by recursion while nothing was found. The static counter is never reset
                // here, so once it reaches 10, later calls return after a single try.
                if (result.isEmpty()) {
                    QuerubiDisto.blessingAttempts++;
                    if (QuerubiDisto.blessingAttempts < 10) {
                        return getBlessing();
                    }
                }
            } else if (!tableExists(db, "bless")) {
                populateBlessings();
            }
        }
        return result;
    }

    /**
     * Highlights each occurrence of searchText in the converted verses of one chapter by wrapping
     * it in an HTML span and font tag. & 0xFFFFFF drops the alpha byte of the resource colors
     * before they are turned into hex.
     */
    public Cursor searchChapter(int book, int chapter, String searchText) {
        String textColor = Integer.toHexString(ContextCompat.getColor(context, R.color.lamarguGezer) & 0xFFFFFF);
        String backgroundColor = Integer.toHexString(ContextCompat.getColor(context, R.color.lpurisCative) & 0xFFFFFF);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        int resultCount = 0;
        Cursor versesCursor = getChapterVerses(book, chapter);
        if (versesCursor != null) {
            versesCursor.moveToFirst();
            while (!versesCursor.isAfterLast()) {
                String verseText = versesCursor.getString(versesCursor.getColumnIndexOrThrow("texto"));
                // searchText is quoted and matched case-insensitively as plain text. $0 puts back
                // the matched text in its original case.
                // Matching runs on text already passed through convertText.
                String newText = verseText.replaceAll("(?i)" + Pattern.quote(searchText), "<span style='background-color: #" + backgroundColor + "'><font color='#" + textColor + "'>$0</font></span>");
                int id = versesCursor.getInt(versesCursor.getColumnIndexOrThrow("_id"));
                int verseNumber = versesCursor.getInt(versesCursor.getColumnIndexOrThrow("numero"));
                int chapterNum = versesCursor.getInt(versesCursor.getColumnIndexOrThrow("capitulo"));
                int bookId = versesCursor.getInt(versesCursor.getColumnIndexOrThrow("libro"));
                int bis = versesCursor.getInt(versesCursor.getColumnIndexOrThrow("bis"));
                int mark = versesCursor.getInt(versesCursor.getColumnIndexOrThrow("mark"));
                // Only verses whose text changed, meaning they had at least one match, are
                // returned. An empty searchText matches at every position, so every verse is
                // returned.
                if (!newText.equals(verseText)) {
                    matrixCursor.addRow(new Object[]{id, verseNumber, chapterNum, bookId, newText, bis, mark});
                    resultCount++;
                }
                versesCursor.moveToNext();
            }
            // When nothing matched, the MatrixCursor is closed before it is returned, so callers
            // get a closed empty cursor rather than null.
            if (resultCount == 0) {
                matrixCursor.close();
            }
        }
        return matrixCursor;
    }

    /**
     * Counts sqlite_master entries whose tbl_name equals the given name. Indexes and triggers
     * carry their table's name there, so any of them also means the table exists.
     */
    public boolean tableExists(SQLiteDatabase dbConnection, String tableName) {
        Cursor cursor = dbConnection.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * The comentarios table may be absent from the copied file; in that case, or when no row
     * matches, the result is null. Only the starting chapter and verse are matched.
     */
    public String getComment(int bookNum, int chapterFrom, int verseFrom) {
        String commentText = null;
        if (tableExists(db, "comentarios")) {
            Cursor cursor = db.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNum + " AND chapter_number_from = " + chapterFrom + " AND verse_number_from = " + verseFrom, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentText = cursor.getString(0);
                commentText = utils.convertText(commentText, QuerubiDisto.textMode);
            }
            if (cursor != null) cursor.close();
        }
        return commentText;
    }

    public String getSubheading(int book, int chapter, int beginning) {
        // Creates an empty cabezales table if it is missing, so the query below cannot fail on a
        // missing table; lookups then return null. This statement runs on every call.
        db.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String subheading = null;
        Cursor cursor = db.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + beginning, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = cursor.getString(0);
            subheading = utils.convertText(subheading, QuerubiDisto.textMode);
        }
        if (cursor != null) cursor.close();
        return subheading;
    }
}
