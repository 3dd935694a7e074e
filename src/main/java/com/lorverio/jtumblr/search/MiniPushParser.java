package com.lorverio.jtumblr.search;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an XML document as a stream and pushes its parts to a MiniPushHandler as it goes, so
 * large feeds are never held whole.
 */
public class MiniPushParser
{
    /**
     * Parses the stream to its end; bufferSize is the read buffer. A document that is not
     * well-formed stops the parse with an IOException, after the handler got what came before.
     */
    public void parse(InputStream in, MiniPushHandler handler, int bufferSize) throws IOException
    {
        Deque<String> open = new ArrayDeque<String>();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // tags are reported as written, prefix and all
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new BufferedInputStream(in, bufferSize), null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String tag = parser.getName();
                    open.push(tag);
                    handler.handleStartTag(tag);
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                    {
                        handler.handleAttribute(tag, parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    open.pop();
                    handler.handleEndTag(parser.getName());
                }
                else if (event == XmlPullParser.TEXT)
                {
                    String text = parser.getText();
                    if (parser.isWhitespace())
                    {
                        for (char c : text.toCharArray())
                        {
                            if (c == '\n' || c == '\r')
                            {
                                handler.handleEndOfLineChar(c);
                            }
                            else
                            {
                                handler.discard(c);
                            }
                        }
                    }
                    else if (!open.isEmpty())
                    {
                        handler.handleText(open.peek(), text);
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new IOException(e);
        }
        finally
        {
            in.close();
        }
    }
}
