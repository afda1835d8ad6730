/*
 * Wraps the app's SQLite database for the audio and article tables: open() builds a DatabaseHelper
 * and keeps one writable database that every other method reuses, so it must be called first and
 * close() last. Every audio or article lookup, update and delete keys on title. The add and insert
 * methods first look a title up and then either update or insert. Read methods map cursor columns
 * to AudioDetails or ArticleDetails by position, so they depend on the column order declared in
 * DatabaseHelper. A lookup with no match returns an empty object whose title is null, not null
 * itself.
 */
package com.torvalio.saslabs.aartiomchant.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.torvalio.saslabs.aartiomchant.ArticleDetails;
import com.torvalio.saslabs.aartiomchant.AudioDetails;
import com.torvalio.saslabs.aartiomchant.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	/**
	 * Created in open(); it stays null until then, so calling close() before open() throws.
	 */
	private DatabaseHelper dbHelper;

	private Context context;

	private SQLiteDatabase database;

	public DBManager(Context c) {
		context = c;
	}

	/**
	 * getWritableDatabase runs onCreate or onUpgrade the first time it opens a missing or older
	 * database file, so this call may do disk work and throw SQLException.
	 */
	public DBManager open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper closes the shared database handle; any later call needs a fresh
		// open().
		dbHelper.close();
	}

	public void addAudioDetails(AudioDetails audio) {

		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_ID, audio.getObjectId());
		values.put(DatabaseHelper.KEY_TITLE, audio.getTitle());
		values.put(DatabaseHelper.KEY_URL, audio.getUrl());
		values.put(DatabaseHelper.KEY_SIZE, audio.getSize());
		values.put(DatabaseHelper.KEY_GENRE, audio.getGenere());
		values.put(DatabaseHelper.KEY_LYRICS, audio.getLyrics());
		// A null URI is stored as an empty string, and the readers turn an empty string back into
		// null.
		values.put(DatabaseHelper.KEY_LOCAL_URI, audio.getLocalUri() != null ?audio.getLocalUri().toString():"");
		values.put(DatabaseHelper.KEY_IS_DEFAULT, audio.getIsDefault());
		values.put(DatabaseHelper.KEY_IS_DOWNLOADED, audio.getIsDownloaded());
       
        // Upsert by title: getAudioDetails returns an object with a null title when no row
        // matches. On a match the row goes through updateAudioDetails, which writes only title,
        // url, genre, size and lyrics, so the stored id, local URI and both flags keep their
        // values.
        if(getAudioDetails(audio.getTitle()).getTitle() != null){
        	updateAudioDetails(audio);
        }else{
        	database.insert(DatabaseHelper.TABLE_AUDIO, null, values);
        }
		
	}

	/**
	 * Returns the first row whose title equals the argument, or a blank AudioDetails when none
	 * matches; callers test getTitle() for null to tell the two cases apart.
	 */
	public AudioDetails getAudioDetails(String title) {

		Cursor cursor = database.query(DatabaseHelper.TABLE_AUDIO, new String[] {
				DatabaseHelper.KEY_ID, DatabaseHelper.KEY_TITLE,
				DatabaseHelper.KEY_URL, DatabaseHelper.KEY_SIZE,
				DatabaseHelper.KEY_GENRE, DatabaseHelper.KEY_LYRICS, DatabaseHelper.KEY_LOCAL_URI, DatabaseHelper.KEY_IS_DEFAULT, DatabaseHelper.KEY_IS_DOWNLOADED},
				DatabaseHelper.KEY_TITLE + "=?", new String[] { title }, null,
				null, null, null);

		AudioDetails audio = new AudioDetails();

		// Indices 0 to 8 follow the projection order above, not the table's declared order.
		if (cursor != null && cursor.moveToFirst()) {

			audio.setObjectId(cursor.getString(0));
			audio.setTitle(cursor.getString(1));
			audio.setUrl(cursor.getString(2));
			audio.setSize(cursor.getString(3));
			audio.setGenere(cursor.getString(4));
			audio.setLyrics(cursor.getString(5));
			audio.setLocalUri(HttpUtils.isNullorEmpty(cursor.getString(6)) ? null :Uri.parse(cursor.getString(6)));
			audio.setIsDefault(cursor.getInt(7));
			audio.setIsDownloaded(cursor.getInt(8));
		}
		cursor.close();

		return audio;
	}
	
	public List<AudioDetails> getAllAudios(){
		List<AudioDetails> audioList = new ArrayList<AudioDetails>();
		// SELECT * returns columns in table order, so indices 0 to 8 rely on CREATE_AUDIO_TABLE
		// listing id, title, url, size, genre, lyrics, localUri, isDefault and isDownloaded in
		// exactly that order.
		Cursor cursor = database.rawQuery("SELECT  * FROM " + DatabaseHelper.TABLE_AUDIO, null);
		
		if(cursor != null && cursor.moveToFirst()) {
			do {
				AudioDetails audio = new AudioDetails();
				audio.setObjectId(cursor.getString(0));
				audio.setTitle(cursor.getString(1));
				audio.setUrl(cursor.getString(2));
				audio.setSize(cursor.getString(3));
				audio.setGenere(cursor.getString(4));
				audio.setLyrics(cursor.getString(5));
				audio.setLocalUri(HttpUtils.isNullorEmpty(cursor.getString(6)) ? null: Uri.parse(cursor.getString(6)));
				audio.setIsDefault(cursor.getInt(7));
				audio.setIsDownloaded(cursor.getInt(8));
				audioList.add(audio);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return audioList;
	}
	
	/**
	 * Returns only rows flagged isDownloaded = 1 in the given genre; the genre must match the
	 * stored string exactly, e.g. Genre.AARTI.toString() as used when seeding.
	 */
	public List<AudioDetails> getLocalUriAudioDetails(String genre){
		Cursor cursor = database.query(DatabaseHelper.TABLE_AUDIO,
				new String[] { DatabaseHelper.KEY_ID,
						DatabaseHelper.KEY_TITLE, DatabaseHelper.KEY_URL,
						DatabaseHelper.KEY_SIZE, DatabaseHelper.KEY_GENRE,  DatabaseHelper.KEY_LYRICS, DatabaseHelper.KEY_LOCAL_URI, DatabaseHelper.KEY_IS_DEFAULT, DatabaseHelper.KEY_IS_DOWNLOADED },
				DatabaseHelper.KEY_IS_DOWNLOADED + " = 1 and " + DatabaseHelper.KEY_GENRE
						+"=?", new String[] { genre }, null, null, null,
				null);
		List<AudioDetails> audioList = new ArrayList<AudioDetails>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				AudioDetails audio = new AudioDetails();
				audio.setObjectId(cursor.getString(0));
				audio.setTitle(cursor.getString(1));
				audio.setUrl(cursor.getString(2));
				audio.setSize(cursor.getString(3));
				audio.setGenere(cursor.getString(4));
				audio.setLyrics(cursor.getString(5));
				audio.setLocalUri(HttpUtils.isNullorEmpty(cursor.getString(6)) ? null:Uri.parse(cursor.getString(6)));
				audio.setIsDefault(cursor.getInt(7));
				audio.setIsDownloaded(cursor.getInt(8));
				audioList.add(audio);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return audioList;
	}
	
	/**
	 * Matches by title and returns the number of rows changed, 0 when the title is absent;
	 * localUri, isDefault, isDownloaded and id are left untouched.
	 */
	public int updateAudioDetails(AudioDetails audio) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_TITLE, audio.getTitle());
		values.put(DatabaseHelper.KEY_URL, audio.getUrl());
		values.put(DatabaseHelper.KEY_GENRE, audio.getGenere());
		values.put(DatabaseHelper.KEY_SIZE, audio.getSize());
		values.put(DatabaseHelper.KEY_LYRICS, audio.getLyrics());
		

		// updating row
		return database.update(DatabaseHelper.TABLE_AUDIO, values, DatabaseHelper.KEY_TITLE + " = ?",
				new String[] { String.valueOf(audio.getTitle()) });
	}
	
	/**
	 * Records a download result for every row with this title; getLocalUri() must be non-null
	 * because toString() is called on it, and isDefault is not changed.
	 */
	public int updateAudioDetailsLocalUri(AudioDetails audio) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_TITLE, audio.getTitle());
		values.put(DatabaseHelper.KEY_LOCAL_URI, audio.getLocalUri().toString());
		values.put(DatabaseHelper.KEY_IS_DOWNLOADED, audio.getIsDownloaded());


		// updating row
		return database.update(DatabaseHelper.TABLE_AUDIO, values, DatabaseHelper.KEY_TITLE + " = ?",
				new String[]{String.valueOf(audio.getTitle())});
	}

	/**
	 * Removes every row with this title, since only id, not title, is unique in the schema.
	 */
	public void deleteAudio(AudioDetails audio) {
		database.delete(DatabaseHelper.TABLE_AUDIO, DatabaseHelper.KEY_TITLE + " = ?",
				new String[] { String.valueOf(audio.getTitle()) });
	}
	
	/**
	 * Counts rows by building a full SELECT * cursor and reading getCount().
	 */
	public int getAudiosCount() {
	  String countQuery = "SELECT  * FROM " + DatabaseHelper.TABLE_AUDIO;
      Cursor cursor = database.rawQuery(countQuery, null);
      int count = cursor.getCount();
      cursor.close();

      // return count
      return count;
	}
	
	/**
	 * Returns the number of rows with exactly this title, 0 when none; the chosen projection has
	 * no effect on the count.
	 */
	public int getAudiosCount(String title) {
		  Cursor cursor = database.query(DatabaseHelper.TABLE_AUDIO, new String[] {
					DatabaseHelper.KEY_ID, DatabaseHelper.KEY_TITLE,
					DatabaseHelper.KEY_URL, DatabaseHelper.KEY_SIZE,
					DatabaseHelper.KEY_GENRE, DatabaseHelper.KEY_LYRICS},
					DatabaseHelper.KEY_TITLE + "=?", new String[] { title }, null,
					null, null, null);
	      int count = cursor.getCount();
	      cursor.close();

	      // return count
	      return count;
		}


	/**
	 * CREATE_BLOG_TABLE declares title, summary, htmlContent, thumbnailUrl and date in that order,
	 * which fixes indices 0 to 4 here; date is read as a long.
	 */
	public List<ArticleDetails> getAllArticleItems() {
		List<ArticleDetails> blogList = new ArrayList<ArticleDetails>();
		String selectQuery = "SELECT  * FROM " + DatabaseHelper.TABLE_BLOG;

		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				ArticleDetails article = new ArticleDetails();
				article.setTitle(cursor.getString(0));
				article.setSummary(cursor.getString(1));
				article.setHtmlContent(cursor.getString(2));
				article.setThumbnailUrl(cursor.getString(3));
				article.setDate(cursor.getLong(4));
				blogList.add(article);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return blogList;

	}

	/**
	 * Upserts each article by title, the blog table's primary key: a title already present is
	 * rewritten in full through updateArticleDetails, and any other article is inserted. An empty
	 * list does nothing.
	 */
	public void insertArticles(List<ArticleDetails> list) {
		for (ArticleDetails article : list) {
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.BLOG_TITLE, article.getTitle());
			values.put(DatabaseHelper.BLOG_SUMMARY, article.getSummary());
			values.put(DatabaseHelper.BLOG_HTML_CONTENT, article.getHtmlContent());
			values.put(DatabaseHelper.BLOG_THUMBNAIL_URL, article.getThumbnailUrl());
			values.put(DatabaseHelper.BLOG_DATE, article.getDate());

			ArticleDetails existing = getArticleDetails(article.getTitle());
			// A missing row yields a null title; an empty stored title is also treated as absent
			// and leads to an insert.
			if (existing.getTitle() != null && !existing.getTitle().equals("")) {
				updateArticleDetails(article);
			} else {
				database.insert(DatabaseHelper.TABLE_BLOG, null, values);
			}
		}

	}

	public int updateArticleDetails(ArticleDetails article) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.BLOG_TITLE, article.getTitle());
		values.put(DatabaseHelper.BLOG_SUMMARY, article.getSummary());
		values.put(DatabaseHelper.BLOG_HTML_CONTENT, article.getHtmlContent());
		values.put(DatabaseHelper.BLOG_THUMBNAIL_URL, article.getThumbnailUrl());
		values.put(DatabaseHelper.BLOG_DATE, article.getDate());

		// updating row
		return database.update(DatabaseHelper.TABLE_BLOG, values,
				DatabaseHelper.BLOG_TITLE + " = ?",
				new String[] { String.valueOf(article.getTitle()) });
	}

	/**
	 * Returns a blank ArticleDetails with a null title when no row has this title.
	 */
	public ArticleDetails getArticleDetails(String title) {
		ArticleDetails blogItem = new ArticleDetails();

		Cursor cursor = database.query(DatabaseHelper.TABLE_BLOG, new String[] {
				DatabaseHelper.BLOG_TITLE, DatabaseHelper.BLOG_SUMMARY,
				DatabaseHelper.BLOG_HTML_CONTENT,
				DatabaseHelper.BLOG_THUMBNAIL_URL, DatabaseHelper.BLOG_DATE },
				DatabaseHelper.BLOG_TITLE + "=?", new String[] { title }, null,
				null, null, null);

		if (cursor != null && cursor.moveToFirst()) {

			blogItem.setTitle(cursor.getString(0));
			blogItem.setSummary(cursor.getString(1));
			blogItem.setHtmlContent(cursor.getString(2));
			blogItem.setThumbnailUrl(cursor.getString(3));
			blogItem.setDate(cursor.getLong(4));

		}
		cursor.close();

		return blogItem;
	}
}
