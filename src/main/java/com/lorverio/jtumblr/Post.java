package com.lorverio.jtumblr;

import com.galreza.stumblr.util.Valuelet;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A post as the API describes it: the fields of every type (photo posts carry photos and a
 * caption, text posts a title and an HTML body), its notes when asked for, and the app's own
 * total_posts and valuelet.
 */
public class Post {

    public enum POST_TYPES {
        text, quote, link, answer, video, audio, photo, chat
    }

    /** Meta tags that a post's HTML may carry to describe it. */
    public enum META_TAGS {
        iconurl, imageurl, subtitle, title
    }

    /** The row the app shows for this post, filled by the app. */
    public Valuelet valuelet;

    private long     id;
    private String   blog_name;
    private String   post_url;
    private String   type;
    private long     timestamp;
    private String   date;
    private String   format;
    private String   reblog_key;
    private String[] tags;
    private long     note_count;
    private String   source_url;
    private String   source_title;
    private String   caption;
    private Photo[]  photos;
    private String   link_url;
    private int      width;
    private int      height;
    private String   title;
    private String   body;
    private Note[]   notes;
    private int      total_posts;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBlog_name() {
        return blog_name;
    }

    public void setBlog_name(String blog_name) {
        this.blog_name = blog_name;
    }

    public String getPost_url() {
        return post_url;
    }

    public void setPost_url(String post_url) {
        this.post_url = post_url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Seconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getReblog_key() {
        return reblog_key;
    }

    public void setReblog_key(String reblog_key) {
        this.reblog_key = reblog_key;
    }

    /** Never null: a post without tags has none. */
    public String[] getTags() {
        return tags == null ? new String[0] : tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public long getNote_count() {
        return note_count;
    }

    public void setNote_count(long note_count) {
        this.note_count = note_count;
    }

    public String getSource_url() {
        return source_url;
    }

    public void setSource_url(String source_url) {
        this.source_url = source_url;
    }

    public String getSource_title() {
        return source_title;
    }

    public void setSource_title(String source_title) {
        this.source_title = source_title;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Photo[] getPhotos() {
        return photos;
    }

    public void setPhotos(Photo[] photos) {
        this.photos = photos;
    }

    public String getLink_url() {
        return link_url;
    }

    public void setLink_url(String link_url) {
        this.link_url = link_url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Present only when the post was fetched with its notes. */
    public Note[] getNotes() {
        return notes;
    }

    public void setNotes(Note[] notes) {
        this.notes = notes;
    }

    public int getTotal_posts() {
        return total_posts;
    }

    public void setTotal_posts(int total_posts) {
        this.total_posts = total_posts;
    }

    /** The preview image the app picked for this post, or null. */
    @JsonIgnore
    public String getImageUrl() {
        return valuelet == null ? null : valuelet.imageUrl;
    }
}
