/*
 * Carries one audio entry between the remote catalogue, the database and the list screen as a
 * mutable bean. It is built either empty and filled through setters, or all at once through the
 * ten-argument constructor, whose argument order follows the fields. The description is set only
 * by that constructor and has no getter or setter here.
 */
package com.torvalio.saslabs.aartiomchant;

import android.net.Uri;

/**
 * One chant or aarti, as stored in the audio table and as mapped from the remote catalogue.
 */
public class AudioDetails {

    private String objectId;
    private String title;
    private String description;
    private String genere;
    private String url;
    private String size;
    private String lyrics;
    /**
     * Where a bundled or downloaded copy lives; null until one exists, and compared in the tests
     * with Uri.parse of a file path or of an android.resource address.
     */
    private Uri localUri;
    /**
     * Used as a 0/1 flag: the bundled rows carry 1, while entries seeded or added later carry 0.
     */
    private int isDefault;
    /**
     * Also 0/1: it becomes 1 once a download has been stored, and it stays 0 after a failed one.
     */
    private int isDownloaded;

    /**
     * Needed by the remote catalogue, which builds the entry empty and then sets each field.
     */
    public AudioDetails() {
    }

    /**
     * Arguments follow field order, with objectId first; a caller that passes the title for both
     * objectId and title gets the same value in each.
     */
    public AudioDetails(String objectId, String title, String description, String genere, String url,
                        String size, String lyrics, Uri localUri, int isDefault, int isDownloaded) {
        this.objectId = objectId;
        this.title = title;
        this.description = description;
        this.genere = genere;
        this.url = url;
        this.size = size;
        this.lyrics = lyrics;
        this.localUri = localUri;
        this.isDefault = isDefault;
        this.isDownloaded = isDownloaded;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGenere() {
        return genere;
    }

    public void setGenere(String genere) {
        this.genere = genere;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }
}
