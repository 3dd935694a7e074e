/*
 * Holds one artist entry as Jackson binds it from JSON: an int id, which stays 0 when the key is
 * absent, and a name.
 */
package com.galroto.booru;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One artist of a booru's artist/index.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Artist
{
    private int id;

    private String name;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
