package com.brinotro.tilesbypost;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Holds the URL of a server feed and opens it for the parsers.
 */
public abstract class BaseFeedParser
{
    final URL feedUrl;

    protected BaseFeedParser(String feedUrl)
    {
        try
        {
            this.feedUrl = new URL(feedUrl);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    protected InputStream getInputStream() throws IOException
    {
        return feedUrl.openConnection().getInputStream();
    }
}
