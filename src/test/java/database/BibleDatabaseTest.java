/*
 * Checks each query and write of BibleDatabase against the shipped bible.db. setUp deletes any old
 * file, starts QuerubiDisto through the shared helpers and opens a connection. tearDown closes
 * that connection and deletes the files, so bookmarks, marks and notes written in one test never
 * reach the next. The expected values describe the shipped data: Genesis 1 has three verses, and
 * John has only chapters 1 and 3.
 */
package database;

import static biblia.de.estudo.evangelica.QuerubiDistoTest.DATABASE;
import static biblia.de.estudo.evangelica.QuerubiDistoTest.deleteDatabase;
import static biblia.de.estudo.evangelica.QuerubiDistoTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biblia.de.estudo.evangelica.QuerubiDisto;
import biblia.de.estudo.evangelica.qualqgatel.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of BibleDatabase on the shipped bible.db, after QuerubiDisto has started. */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseTest {
    private static final String GENESIS_1_1 = "No princípio criou Deus os céus e a terra.";
    private QuerubiDisto activity;
    private BibleDatabase db;

    @Before
    public void setUp() throws Exception {
        deleteDatabase();
        activity = start();
        db = BibleDatabase.getInstance(activity);
        db.openDatabase();
    }

    @After
    public void tearDown() {
        db.close();
        deleteDatabase();
    }

    /**
     * getVerse takes a book number, chapter and verse, and its _id is returned as the string key
     * that the bookmark and mark methods take; the cursor is read without a move, so getVerse must
     * return it already on its row.
     */
    private String verseId(int bookNumber, int chapter, int verse) {
        Cursor cursor = db.getVerse(bookNumber, chapter, verse);
        String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        cursor.close();
        return id;
    }

    @Test
    public void books() {
        // Books are picked by _id range: 1 to 39 gives 39 rows and 40 to 66 gives 27, each cursor
        // already on its first row.
        Cursor oldTestament = db.getBooksInRange(1, 39);
        assertEquals(39, oldTestament.getCount());
        assertEquals("Gênesis", oldTestament.getString(oldTestament.getColumnIndexOrThrow("nombre")));
        oldTestament.close();
        Cursor newTestament = db.getBooksInRange(40, 66);
        assertEquals(27, newTestament.getCount());
        assertEquals(40, newTestament.getInt(newTestament.getColumnIndexOrThrow("_id")));
        newTestament.close();
        // There are two numbering schemes: id 43 and number 430 both name João, and the two
        // converters are inverses, so 43 becomes 430 and then 43 again.
        assertEquals(66, db.getBookCount());
        assertEquals("João", db.getBookName(43));
        assertEquals("João", db.getBookNameByNumber(430));
        assertEquals(430, db.getBookNumberById(43));
        assertEquals(43, db.getBookIdByNumber(db.getBookNumberById(43)));
    }

    @Test
    public void chapters() {
        // The count is the number of chapter rows present, not the highest chapter number: 2 here,
        // although the last chapter is 3.
        assertEquals(2, db.getChapterCount(43));
        Cursor chapters = db.getChapters(43);
        assertEquals(2, chapters.getCount());
        assertEquals(1, chapters.getInt(chapters.getColumnIndexOrThrow("capitulo")));
        chapters.moveToNext();
        assertEquals(3, chapters.getInt(chapters.getColumnIndexOrThrow("capitulo")));
        chapters.close();
    }

    @Test
    public void reading() {
        // Unlike getVerse, this cursor must start before its first row, since the loop's first
        // moveToNext has to land on verse 1.
        Cursor verses = db.getChapterVerses(1, 1);
        assertEquals(3, verses.getCount());
        for (int number = 1; verses.moveToNext(); number++) {
            assertEquals(number, verses.getInt(verses.getColumnIndexOrThrow("numero")));
        }
        verses.moveToFirst();
        assertEquals(GENESIS_1_1, verses.getString(verses.getColumnIndexOrThrow("texto")));
        verses.close();

        // The query uses book number 430, but the libro column holds id 43.
        Cursor verse = db.getVerse(430, 3, 16);
        assertEquals(43, verse.getInt(verse.getColumnIndexOrThrow("libro")));
        assertEquals(16, verse.getInt(verse.getColumnIndexOrThrow("numero")));
        int id = verse.getInt(verse.getColumnIndexOrThrow("_id"));
        String text = verse.getString(verse.getColumnIndexOrThrow("texto"));
        verse.close();
        Cursor byId = db.getVerseById(id);
        assertEquals(text, byId.getString(byId.getColumnIndexOrThrow("texto")));
        byId.close();
    }

    @Test
    public void bookmarks() {
        String id = verseId(430, 3, 16);
        // toggleBookmark returns the new state: true when set, false when cleared.
        assertTrue(db.toggleBookmark(id));
        assertTrue(db.isBookmarked(id));
        Cursor bookmarked = db.getBookmarkedVerses();
        assertEquals(1, bookmarked.getCount());
        assertEquals(id, bookmarked.getString(bookmarked.getColumnIndexOrThrow("_id")));
        bookmarked.close();
        assertFalse(db.toggleBookmark(id));
        assertFalse(db.isBookmarked(id));
    }

    @Test
    public void highlightsClearOnSecondToggleForAnyValue() {
        String id = verseId(10, 1, 3);
        // The mark value 2 is stored in the mark column; toggling again with the same value clears
        // the mark rather than rewriting it.
        assertTrue(db.toggleMark(id, 2));
        assertTrue(db.isMarked(id));
        Cursor marked = db.getMarkedVerses();
        assertEquals(1, marked.getCount());
        assertEquals(2, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        marked.close();
        assertFalse(db.toggleMark(id, 2));
        assertFalse(db.isMarked(id));
        marked = db.getMarkedVerses();
        assertEquals(0, marked.getCount());
        marked.close();
    }

    @Test
    public void notes() {
        // A second saveNote on the same verse replaces the first, so three saves leave two notes;
        // the first row joins in Genesis 1:1's text.
        db.saveNote(10, 1, 1, "primeira");
        db.saveNote(10, 1, 1, "segunda");
        db.saveNote(430, 3, 16, "outra");
        Cursor notes = db.getAllNotes();
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        assertEquals("segunda", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertEquals(GENESIS_1_1, notes.getString(notes.getColumnIndexOrThrow("texto")));
        String date = notes.getString(notes.getColumnIndexOrThrow("date"));
        // The date must be wrapped in parentheses and no longer start with a raw yyyy- year, so it
        // has been reformatted from the stored form.
        assertTrue(date, date.startsWith("(") && date.endsWith(")") && !date.matches("\\(\\d{4}-.*"));
        notes.moveToNext();
        assertEquals("outra", notes.getString(notes.getColumnIndexOrThrow("notas")));
        notes.close();

        db.deleteNote(db.findNoteId(10, 1, 1));
        // findNoteId gives 0 when the verse has no note.
        assertEquals(0, db.findNoteId(10, 1, 1));
        notes = db.getAllNotes();
        assertEquals(1, notes.getCount());
        notes.close();
    }

    @Test
    public void blessingGivesEachRowOnce() {
        // A blessing is five strings: verse, book id, chapter, book name and text. Keyed as
        // book:chapter:verse, three calls must give three different rows, and those must be
        // exactly the three in the table.
        Set<String> given = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ArrayList<String> blessing = db.getBlessing();
            assertEquals(5, blessing.size());
            assertEquals(db.getBookName(Integer.parseInt(blessing.get(1))), blessing.get(3));
            given.add(blessing.get(1) + ":" + blessing.get(2) + ":" + blessing.get(0));
            if (blessing.get(1).equals("1")) {
                assertEquals(GENESIS_1_1, blessing.get(4));
            }
        }
        assertEquals(Set.of("1:1:1", "43:1:1", "43:3:16"), given);
    }

    @Test
    public void searchChapterMarksOnlyMatchingVerses() {
        // Matching ignores case: LUZ finds luz, only verse 3 is returned, and each hit in its text
        // is wrapped in highlight markup.
        Cursor hits = db.searchChapter(1, 1, "LUZ");
        assertEquals(1, hits.getCount());
        hits.moveToFirst();
        assertEquals(3, hits.getInt(hits.getColumnIndexOrThrow("numero")));
        String hit = "<span style='background-color: #fff59d'><font color='#8b0000'>luz</font></span>";
        assertEquals("E disse Deus: Haja " + hit + "; e houve " + hit + ".", hits.getString(hits.getColumnIndexOrThrow("texto")));
        hits.close();
        // No match returns a closed cursor, and so does a query with an unbalanced parenthesis,
        // without throwing.
        assertTrue(db.searchChapter(1, 1, "Verbo").isClosed());
        assertTrue(db.searchChapter(1, 1, "luz (").isClosed());
    }

    @Test
    public void commentary() {
        // Genesis is book number 10 here, as in notes and marks; a verse without a comment or
        // subheading gives null.
        assertEquals("Deus é o Criador de tudo o que existe.", db.getComment(10, 1, 1));
        assertNull(db.getComment(10, 1, 2));
    }

    @Test
    public void subheading() {
        assertEquals("A criação", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));
    }

    @Test
    public void upgradeImportsBlessingsIntoEarlierInstall() throws Exception {
        // Mimics an earlier install: the connection is closed before the file is edited directly,
        // the bless table is dropped and the preferences are cleared. The restart must then run
        // the upgrade and bring the blessings back.
        db.close();
        SQLiteDatabase earlier = SQLiteDatabase.openDatabase(DATABASE.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        earlier.execSQL("DROP TABLE bless");
        earlier.close();
        AppUtils.pafronTalmo.getPreferences(activity).edit().clear().commit();

        activity = start();
        db = BibleDatabase.getInstance(activity);
        assertTrue(AppUtils.pafronTalmo.getPreferences(activity).getBoolean("isUpgraded", false));
        db.openDatabase();
        assertEquals(5, db.getBlessing().size());
    }

    @Test
    public void connectionClosesOnLastCloseAndReopensAfterClose() {
        // Opens are counted: setUp opened once, so this second open needs two closeDatabase calls
        // before the connection shuts. close() shuts it at once, and a later openDatabase reopens
        // it.
        db.openDatabase();
        db.closeDatabase();
        assertTrue(db.isOpen());
        db.closeDatabase();
        assertFalse(db.isOpen());
        db.openDatabase();
        assertTrue(db.isOpen());
        db.close();
        assertFalse(db.isOpen());
        db.openDatabase();
        assertTrue(db.isOpen());
        assertEquals(66, db.getBookCount());
    }
}
