/*
 * Envelope whose response property holds the posts returned by Booru.search.
 */
package com.galroto.booru;

public class BSResponse
{
    BooruPost[] response;

    public BooruPost[] getResponse()
    {
        return response;
    }

    public void setResponse(BooruPost[] response)
    {
        this.response = response;
    }
}
