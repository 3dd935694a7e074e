package com.lorverio.jtumblr.search;

/**
 * Receives what MiniPushParser reads, in document order. Tag names are as written, with their
 * prefix (e.g. "media:content").
 */
public interface MiniPushHandler
{
    /** An element starts; its attributes follow. */
    void handleStartTag(String tag);

    /** One attribute of the element that just started. */
    void handleAttribute(String tag, String attribute, String value);

    /** Text inside the innermost open element (entities resolved, CDATA included). */
    void handleText(String tag, String text);

    void handleEndTag(String tag);

    /** A line break in the whitespace between elements. */
    void handleEndOfLineChar(char c);

    /** Any other character of the whitespace between elements. */
    void discard(char c);
}
