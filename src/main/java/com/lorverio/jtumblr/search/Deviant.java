/*
 * Searches an image RSS feed for a term and turns each item into a SearchResult through
 * push-parser callbacks. search resets the list and streams the reply into MiniPushParser with
 * this object as handler. A start "item" tag creates and appends a result, text fills its title,
 * link and media title, and media content and thumbnail attributes fill its URLs and sizes. After
 * parsing, results without an image URL are dropped. results and current are instance state shared
 * between search and the callbacks.
 */
package com.lorverio.jtumblr.search;

import com.lorverio.android.util.Strings;
import com.galroto.search.SearchResult;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Deviant implements MiniPushHandler
{

    /**
     * Null until the first item starts, so channel-level title and link text before it are
     * ignored; it is not cleared when an item ends.
     */
    private SearchResult current;

    private ArrayList<SearchResult> results = new ArrayList<SearchResult>();

    public ArrayList<SearchResult> search(String term)
    {
        String url = "http://backend.deviantart.com/rss.xml?type=deviation&q=" + URLEncoder.encode(term);
        // A new list on each call keeps earlier results out of this one.
        this.results = new ArrayList<SearchResult>();
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpGet get = new HttpGet(url);
            HttpResponse response = httpclient.execute(get);
            MiniPushParser parser = new MiniPushParser();
            parser.parse(response.getEntity().getContent(), this, 1024);
            
            // keep only results that carry an image url
            ArrayList<SearchResult> temp = new ArrayList<SearchResult>();
            for(SearchResult s : this.results)
            if(!Strings.isNull(s.getUrl()))
            {
                temp.add(s);
            }
            this.results = temp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            httpclient.getConnectionManager().shutdown();
        }
        return this.results;
    }

    @Override
    public void handleAttribute(String tag, String attribute, String value)
    {
        if(this.current != null)
        {
            if("media:content".equals(tag))
            {
                if("url".equals(attribute))
                {
                    this.current.setUrl(value);
                }
                else if("height".equals(attribute))
                {
                    // Integer.parseInt throws on a non-numeric value, which aborts the whole parse
                    // in search.
                    this.current.setHeight(Integer.parseInt(value));
                }
                else if("width".equals(attribute))
                {
                    this.current.setWidth(Integer.parseInt(value));
                }
            }
            else if("media:thumbnail".equals(tag))
            {
                if("url".equals(attribute))
                {
                    this.current.setThumbnailurl(value);
                }
                else if("height".equals(attribute))
                {
                    this.current.setThumbnailheight(Integer.parseInt(value));
                }
                else if("width".equals(attribute))
                {
                    this.current.setThumbnailwidth(Integer.parseInt(value));
                }
            }
        }
    }

    @Override
    public void discard(char c)
    {
        ;

    }

    @Override
    public void handleEndOfLineChar(char c)
    {
        ;

    }

    @Override
    public void handleEndTag(String tag)
    {
        if(tag.equalsIgnoreCase("item"))
        {
           
        }
    }

    @Override
    public void handleStartTag(String tag)
    {
        if(tag.equalsIgnoreCase("item"))
        {
            this.current = new SearchResult();
            // Appended at item start, so the item is listed even if its attributes never arrive;
            // search later drops those without a URL.
            results.add(this.current);
        }
    }

    @Override
    public void handleText(String tag, String text)
    {
        if(this.current != null && !Strings.isNull(text))
        {
            // Text is trimmed before it is stored, and tag names here match case-insensitively,
            // unlike the exact matches in handleAttribute.
            String s = text.trim();
            if(tag.equalsIgnoreCase("title"))
            {
                // The item's title is stored as the abstract, while media:title becomes the title.
                this.current.setAbstract(s);
            }
            else if(tag.equalsIgnoreCase("link"))
            {
                this.current.setClickurl(s);
            }
            else if(tag.equalsIgnoreCase("media:title"))
            {
                this.current.setTitle(s);
            }
            else if(tag.equalsIgnoreCase("media:keywords"))
            {
                
            }
            else if(tag.equalsIgnoreCase("media:content"))
            {
                
            }
        }
    }

    /**
     * Runs one sample query, prints title and URL for each result, and ends the process with
     * System.exit.
     */
    public static void main(String[] args)
    {
        ArrayList<SearchResult> results = new Deviant().search("seifuku");
        for(SearchResult s : results)
        {
            System.out.println(s.getTitle()+" > "+s.getUrl());
        }
        System.exit(0);
    }

}
