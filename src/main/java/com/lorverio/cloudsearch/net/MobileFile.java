package com.lorverio.cloudsearch.net;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One file found by the cloud search: its name, size in bytes, and where to get it and its
 * thumbnail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileFile
{
    private String name;

    private long size;

    private String downloadURL;

    private String thumbnailURL;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public String getDownloadURL()
    {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL)
    {
        this.downloadURL = downloadURL;
    }

    public String getThumbnailURL()
    {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL)
    {
        this.thumbnailURL = thumbnailURL;
    }
}
