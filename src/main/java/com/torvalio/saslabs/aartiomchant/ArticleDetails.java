/*
 * Holds one article's title, summary, HTML body, thumbnail address and date as a plain mutable
 * bean. Every field starts as null or 0 and is filled through its setter, as the database tests do
 * before inserting. The date is a long that is stored and read back as a plain number.
 */
package com.torvalio.saslabs.aartiomchant;

/**
 * One article of the aartiblogs table.
 */
public class ArticleDetails {

    private String title;
    private String summary;
    private String htmlContent;
    private String thumbnailUrl;
    /**
     * Read back unchanged after a store; the tests use plain values such as 100 and 300.
     */
    private long date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
