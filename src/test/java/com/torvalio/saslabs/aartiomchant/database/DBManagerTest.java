/*
 * Checks DBManager against a real database in the Robolectric sandbox, opened from a fresh home
 * screen before each test and closed after it. The database starts with ten bundled audio rows,
 * four MANTRA and six AARTI, each marked default and downloaded with an android.resource URI. The
 * counts below are that baseline plus what each test adds. Adds and inserts match on title,
 * updating an existing row, and lookups of an unknown title return an empty object rather than
 * null.
 */
package com.torvalio.saslabs.aartiomchant.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.torvalio.saslabs.aartiomchant.ArticleDetails;
import com.torvalio.saslabs.aartiomchant.AudioDetails;
import com.torvalio.saslabs.aartiomchant.MainActivity;
import com.torvalio.saslabs.aartiomchant.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The database's creation and upgrade, and DBManager's calls. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * Serves as the Context for DBManager and as the source of resources and of the database path.
     */
    private MainActivity main;
    private DBManager db;

    @Before
    public void start() {
        main = Robolectric.setupActivity(MainActivity.class);
        db = new DBManager(main).open();
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Builds an article with only title, summary and date set, leaving the HTML body and thumbnail
     * null.
     */
    private static ArticleDetails article(String title, String summary, long date) {
        ArticleDetails article = new ArticleDetails();
        article.setTitle(title);
        article.setSummary(summary);
        article.setDate(date);
        return article;
    }

    @Test
    public void firstCreationPreloadsTheBundledEntries() throws Exception {
        // Made anew with no home screen instance, as when another screen opens it first.
        db.close();
        // Deleting the database file makes the next open create the database again.
        main.deleteDatabase("audio_database.db");
        // Clearing the static field through reflection makes creation run while
        // getMainActivityInstance returns null.
        Field instance = MainActivity.class.getDeclaredField("mainActivityInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        db.open();

        List<AudioDetails> audios = db.getAllAudios();
        // Ten bundled rows, four MANTRA and six AARTI, all with a local URI.
        assertEquals(10, audios.size());
        assertEquals(4, db.getLocalUriAudioDetails("MANTRA").size());
        assertEquals(6, db.getLocalUriAudioDetails("AARTI").size());
        String[] aartiLyrics = main.getResources().getStringArray(R.array.aarti_chalisa_lyrics_arrays);
        for (AudioDetails audio : audios) {
            assertEquals(1, audio.getIsDefault());
            assertEquals(1, audio.getIsDownloaded());
        }
        AudioDetails om = db.getAudioDetails("Om Chant");
        // Om Chant takes its lyrics from entry 0 of aarti_lyrics_arrays and Om Shiv Aarti from
        // entry 5 of aarti_chalisa_lyrics_arrays. Both URIs point at raw resources.
        assertEquals(main.getResources().getStringArray(R.array.aarti_lyrics_arrays)[0], om.getLyrics());
        assertEquals(Uri.parse("android.resource://" + main.getPackageName() + "/" + R.raw.om_chant), om.getLocalUri());
        AudioDetails shiv = db.getAudioDetails("Om Shiv Aarti");
        assertEquals(aartiLyrics[5], shiv.getLyrics());
        assertEquals(Uri.parse("android.resource://" + main.getPackageName() + "/" + R.raw.om_shiv_aarti), shiv.getLocalUri());
        // Creation adds no articles.
        assertEquals(0, db.getAllArticleItems().size());
    }

    @Test
    public void upgradeRebuildsBothTablesWithOnlyTheBundledRows() {
        db.addAudioDetails(new AudioDetails("x", "Extra", "", "AARTI", "u", "1 MB", "", null, 0, 0));
        db.insertArticles(Arrays.asList(article("News", "s", 1L)));
        db.close();
        // Opens the file directly to set the stored version to 9, so the next open through
        // DBManager goes through the helper's version change.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(main.getDatabasePath("audio_database.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        raw.setVersion(9);
        raw.close();

        db.open();
        // The rebuild keeps only the ten bundled rows, so the Extra row and the article are gone.
        assertEquals(10, db.getAudiosCount());
        assertEquals(0, db.getAudiosCount("Extra"));
        assertEquals(0, db.getAllArticleItems().size());
    }

    @Test
    public void audioCalls() {
        db.addAudioDetails(new AudioDetails("id1", "Durga Aarti", "", "AARTI", "u1", "1 MB", "l1", null, 0, 0));
        // The 10 bundled rows plus Durga Aarti make 11.
        assertEquals(11, db.getAudiosCount());

        // Adding the same title again updates the existing row instead of adding a new one.
        db.addAudioDetails(new AudioDetails("id2", "Durga Aarti", "", "MANTRA", "u2", "2 MB", "l2",
                Uri.parse("/x.mp3"), 1, 1));
        AudioDetails stored = db.getAudioDetails("Durga Aarti");
        // objectId keeps its first value, id1, while url, size, genre and lyrics take the second
        // call's values. The local URI and the default and downloaded flags are not taken from it
        // and stay null, 0 and 0.
        assertEquals(Arrays.asList("id1", "u2", "2 MB", "MANTRA", "l2"), Arrays.asList(stored.getObjectId(),
                stored.getUrl(), stored.getSize(), stored.getGenere(), stored.getLyrics()));
        assertNull(stored.getLocalUri());
        assertEquals(0, stored.getIsDefault());
        assertEquals(0, stored.getIsDownloaded());
        assertEquals(1, db.getAudiosCount("Durga Aarti"));
        // There are still four MANTRA rows with a local URI, since the changed row has none.
        assertEquals(4, db.getLocalUriAudioDetails("MANTRA").size());
        // An unknown title yields an AudioDetails with null fields rather than null.
        assertNull(db.getAudioDetails("Unknown").getTitle());

        stored.setLocalUri(Uri.parse("/files/MANTRA/Durga Aarti.mp3"));
        stored.setIsDownloaded(1);
        // Returns the number of rows changed, 1 here; the row now counts among MANTRA rows with a
        // local URI, which makes five.
        assertEquals(1, db.updateAudioDetailsLocalUri(stored));
        assertEquals(Uri.parse("/files/MANTRA/Durga Aarti.mp3"), db.getAudioDetails("Durga Aarti").getLocalUri());
        assertEquals(5, db.getLocalUriAudioDetails("MANTRA").size());

        // Deleting brings the table back to the ten bundled rows, and the list size and the count
        // agree.
        db.deleteAudio(stored);
        assertEquals(0, db.getAudiosCount("Durga Aarti"));
        assertEquals(10, db.getAudiosCount());
        assertEquals(db.getAllAudios().size(), db.getAudiosCount());
    }

    @Test
    public void lookupsByTitleCloseTheirCursors() {
        // Resets the recorded CloseGuard errors, so only what the two calls below leave open is
        // checked.
        ShadowCloseGuard.reset();
        db.addAudioDetails(new AudioDetails("id1", "Durga Aarti", "", "AARTI", "u1", "1 MB", "l1", null, 0, 0));
        db.insertArticles(Arrays.asList(article("One", "first", 100L)));
        // A leaked cursor shows up as a CloseGuard error whose message mentions Cursor.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(String.valueOf(open.getMessage()).contains("Cursor"));
        }
    }

    @Test
    public void articleCalls() {
        db.insertArticles(Arrays.asList(article("One", "first", 100L), article("Two", "second", 200L)));
        // Inserting Two again replaces its summary and date instead of adding a third article.
        db.insertArticles(Arrays.asList(article("Two", "changed", 300L)));

        List<ArticleDetails> articles = db.getAllArticleItems();
        assertEquals(2, articles.size());
        ArticleDetails two = db.getArticleDetails("Two");
        assertEquals("changed", two.getSummary());
        assertEquals(300L, two.getDate());
        assertEquals(100L, db.getArticleDetails("One").getDate());
        // An unknown title returns an empty ArticleDetails, as it does for audio.
        assertNull(db.getArticleDetails("Unknown").getTitle());
    }
}
