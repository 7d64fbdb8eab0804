/*
 * Holds one article row as DbAdapter stores and returns it, with plain getters and setters and no
 * checks on the values. The starred flag is what DbAdapter's favorite methods switch on and off.
 */
package com.solreno.android.app.db;

/**
 * One stored article, as DbAdapter reads it back.
 */
public class Article {
    /**
     * The article key, kept as a string; DbAdapter looks rows up by it.
     */
    private String cid;
    private String title;
    private String author;
    /**
     * One string as stored, not a parsed list.
     */
    private String categories;
    private String time;
    private String url;
    private String image;
    /**
     * Caption text for the image.
     */
    private String imageDesc;
    private String content;
    /**
     * False unless set; DbAdapterTest shows it read back as true after addToFavorite and as false
     * again after removeFromFavorite.
     */
    private boolean starred;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageDesc() {
        return imageDesc;
    }

    public void setImageDesc(String imageDesc) {
        this.imageDesc = imageDesc;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }
}
