/*
 * Defines the on-disk schema of the audio and article tables and the column-name constants that
 * DBManager uses in every query. When Android's SQLiteOpenHelper finds no database file it calls
 * onCreate, which creates both tables and seeds the audio table with bundled chants whose local
 * URIs point at raw resources in the app package. When the stored version is lower than
 * DATABASE_VERSION, onUpgrade drops both tables and reruns onCreate, so each version bump discards
 * saved rows and restores only the seed set.
 */
package com.torvalio.saslabs.aartiomchant.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.torvalio.saslabs.aartiomchant.AudioDetails;
import com.torvalio.saslabs.aartiomchant.R;
import com.torvalio.saslabs.aartiomchant.utils.Genre;

import java.util.LinkedHashSet;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Needed in onCreate to read string arrays, raw resource ids and the package name; DBManager
	 * passes in its own context.
	 */
	private Context context;
	
    /**
     * Raising this number makes the next open run onUpgrade, which wipes and reseeds both tables.
     */
    private static final int DATABASE_VERSION = 10;
    
    private static final String DATABASE_NAME = "audio_database.db";
    
    public static final String TABLE_AUDIO = "audio";
    
    public static final String KEY_ID = "id";
    
    public static final String KEY_TITLE = "title";
    
    public static final String KEY_URL = "url";
    
    public static final String KEY_SIZE = "size";
    
    public static final String KEY_GENRE = "genre";
    
    public static final String KEY_LYRICS = "lyrics";

    public static final String KEY_LOCAL_URI = "localUri";

    public static final String KEY_IS_DEFAULT = "isDefault";

    public static final String KEY_IS_DOWNLOADED = "isDownloaded";


    public static final String TABLE_BLOG = "aartiblogs";
    public static final String BLOG_TITLE = "title";
    public static final String BLOG_SUMMARY = "summary";
    public static final String BLOG_HTML_CONTENT = "htmlContent";
    public static final String BLOG_THUMBNAIL_URL = "thumbnailUrl";
    public static final String BLOG_DATE = "date";
    
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * DBManager's SELECT * readers read columns by index, so they assume this column order.
     * Because id is the primary key, SQLiteDatabase.insert returns -1 rather than adding a second
     * row with the same id, while repeated titles are allowed.
     */
    String CREATE_AUDIO_TABLE = "CREATE TABLE " + TABLE_AUDIO + "("
            + KEY_ID + " TEXT PRIMARY KEY,"
            + KEY_TITLE + " TEXT,"
            + KEY_URL + " TEXT,"
            + KEY_SIZE + " TEXT,"
            + KEY_GENRE + " TEXT,"
            + KEY_LYRICS + " TEXT, "
            + KEY_LOCAL_URI + " TEXT, "
            + KEY_IS_DEFAULT + " INTEGER DEFAULT 0, "
            + KEY_IS_DOWNLOADED + " INTEGER DEFAULT 0"+ ")";

    /**
     * Title is the primary key, and insertArticles relies on this to look up and replace an
     * article.
     */
    String CREATE_BLOG_TABLE = "CREATE TABLE " + TABLE_BLOG + "("
            + BLOG_TITLE + " TEXT PRIMARY KEY, "
            + BLOG_SUMMARY + " TEXT, "
            + BLOG_HTML_CONTENT + " TEXT, "
            + BLOG_THUMBNAIL_URL + " TEXT, "
            + BLOG_DATE + " INTEGER )";


    @Override
    public void onCreate(SQLiteDatabase db) {
        //creating chants tables
        db.execSQL(CREATE_AUDIO_TABLE);

        //creating blog tables
        db.execSQL(CREATE_BLOG_TABLE);

        // LinkedHashSet keeps the order of the add calls for the inserts that follow.
        Set<AudioDetails> audioDetails = new LinkedHashSet<AudioDetails>();

            // Lyrics are taken from string-array resources by position, so the mantra array needs
            // at least four entries and the aarti array at least six, or these lines throw
            // ArrayIndexOutOfBoundsException.
            String [] mantralyrics = context.getResources().getStringArray(R.array.aarti_lyrics_arrays);
            audioDetails.add(new AudioDetails("Om Chant", "Om Chant", "Om Chant", Genre.MANTRA.toString(), "", "", mantralyrics[0], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.om_chant), 1, 1));
            audioDetails.add(new AudioDetails("Gayatri Mantra", "Gayatri Mantra", "Gayatri Mantra", Genre.MANTRA.toString(), "", "", mantralyrics[1], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.gayatri_mantra), 1, 1));
            audioDetails.add(new AudioDetails("Maha Mrutyunjaya Mantra", "Maha Mrutyunjaya Mantra", "Maha Mrutyunjaya Mantra", Genre.MANTRA.toString(), "", "", mantralyrics[2], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.mruty_mantra), 1, 1));
            audioDetails.add(new AudioDetails("Ganesh Mantra", "Ganesh Mantra", "Ganesh Mantra", Genre.MANTRA.toString(), "", "", mantralyrics[3], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ganesh_mantra), 1, 1));
            String [] aartilyrics = context.getResources().getStringArray(R.array.aarti_chalisa_lyrics_arrays);
            audioDetails.add(new AudioDetails("HanumanJi Aarti", "HanumanJi Aarti", "HanumanJi Aarti", Genre.AARTI.toString(), "", "", aartilyrics[0], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.hanumanji_aarti), 1, 1));
            audioDetails.add(new AudioDetails("Hanuman Chalisa", "Hanuman Chalisa", "Hanuman Chalisa", Genre.AARTI.toString(), "", "", aartilyrics[1], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.hanuman_chalisa), 1, 1));
            audioDetails.add(new AudioDetails("GaneshJi Aatri", "GaneshJi Aatri", "GaneshJi Aatri", Genre.AARTI.toString(), "", "", aartilyrics[2], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ganeshji_aarti), 1, 1));
            audioDetails.add(new AudioDetails("Ambey Mata Aarti", "Ambey Mata Aarti", "Ambey Mata Aarti", Genre.AARTI.toString(), "", "", aartilyrics[3], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ambeymata_aarti), 1, 1));
            audioDetails.add(new AudioDetails("Om Jai Jagdish Hare", "Om Jai Jagdish Hare", "HOm Jai Jagdish Hare", Genre.AARTI.toString(), "", "", aartilyrics[4], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.om_jai_jagdish_hare), 1, 1));
            audioDetails.add(new AudioDetails("Om Shiv Aarti", "Om Shiv Aarti", "Om Shiv Aarti", Genre.AARTI.toString(), "", "", aartilyrics[5], Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.om_shiv_aarti), 1, 1));



        // Inserts each seed through the db handle given to onCreate, storing a null localUri as an
        // empty string just as DBManager.addAudioDetails does.
        for (AudioDetails audio : audioDetails) {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.KEY_ID, audio.getObjectId());
            values.put(DatabaseHelper.KEY_TITLE, audio.getTitle());
            values.put(DatabaseHelper.KEY_URL, audio.getUrl());
            values.put(DatabaseHelper.KEY_SIZE, audio.getSize());
            values.put(DatabaseHelper.KEY_GENRE, audio.getGenere());
            values.put(DatabaseHelper.KEY_LYRICS, audio.getLyrics());
            values.put(DatabaseHelper.KEY_LOCAL_URI, audio.getLocalUri() != null ? audio.getLocalUri().toString() : "");
            values.put(DatabaseHelper.KEY_IS_DEFAULT, audio.getIsDefault());
            values.put(DatabaseHelper.KEY_IS_DOWNLOADED, audio.getIsDownloaded());
            db.insert(DatabaseHelper.TABLE_AUDIO, null, values);


        }



    }

    /**
     * There is no migration: both tables, including cached articles and any local URI or flags
     * written by DBManager, are dropped before onCreate recreates and reseeds them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOG);
        // create new tables
        onCreate(db);
    }
}
