/*
 * Plain RSS entry with string fields. The setters for title, link and published time return the
 * item so calls can be chained, while the thumbnail and icon setters return nothing.
 */
package com.zenrivio.admediation.dataManager;

import java.io.Serializable;

public class RssItem implements Serializable {

    private String title;
    private String link;
    private String publishedTime;
    private String thumbnailURL;
    private String description;
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Returns true only when title, link, published time and thumbnail URL are all null or empty;
     * description and icon URL are not checked.
     */
    public boolean isEmpty() {
        return ((title == null || title.isEmpty())
                && (link == null || link.isEmpty())
                && (publishedTime == null || publishedTime.isEmpty())
                && (thumbnailURL == null || thumbnailURL.isEmpty()));
    }

    public RssItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public RssItem setLink(String link) {
        this.link = link;
        return this;
    }

    public String getLink() {
        return link;
    }

    public RssItem setPublishedTime(String publishedTime) {
        this.publishedTime = publishedTime;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }
}
