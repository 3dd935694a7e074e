/*
 * Carries one post as Jackson binds it, filling each field through its setter from the key of the
 * same name; the getters and setters keep the underscores, so file_url maps to setFile_url, and
 * keys without a setter are skipped.
 */
package com.galroto.booru;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One post of a booru's post/index.json: its rating ("s" safe, "q" questionable, "e" explicit),
 * space-separated tags, author, size and image urls (relative on some boards).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BooruPost
{
    private String rating;
    /**
     * Tags stay one unsplit string; any splitting on spaces is left to the caller.
     */
    private String tags;
    private String author;
    /**
     * Width and height keep the int default of 0 when the JSON omits them, so a 0 means absent
     * rather than a real size.
     */
    private int width;
    private int height;
    /**
     * Each url is null when its key is missing, and none is resolved against a host here, so
     * callers must check for null and complete relative values.
     */
    private String file_url;
    private String jpeg_url;
    private String preview_url;

    public String getRating()
    {
        return rating;
    }

    public void setRating(String rating)
    {
        this.rating = rating;
    }

    public String getTags()
    {
        return tags;
    }

    public void setTags(String tags)
    {
        this.tags = tags;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public String getFile_url()
    {
        return file_url;
    }

    public void setFile_url(String file_url)
    {
        this.file_url = file_url;
    }

    public String getJpeg_url()
    {
        return jpeg_url;
    }

    public void setJpeg_url(String jpeg_url)
    {
        this.jpeg_url = jpeg_url;
    }

    public String getPreview_url()
    {
        return preview_url;
    }

    public void setPreview_url(String preview_url)
    {
        this.preview_url = preview_url;
    }
}
