/*
 * Holds one tag entry bound by Jackson from JSON: its name and an int count, which stays 0 if the
 * key is missing; other keys are ignored.
 */
package com.galroto.booru;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One tag of a booru's tag/index.json.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag
{
    private String name;

    private int count;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
