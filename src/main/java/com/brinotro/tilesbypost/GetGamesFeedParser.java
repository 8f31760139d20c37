/*
 * Downloads the games feed for a user and parses it with GetGamesFeedHandler. A server error
 * message, a parse failure or any other failure is reported to the SyncGames service instead.
 */
package com.brinotro.tilesbypost;

import java.io.StringReader;
import java.util.Scanner;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GetGamesFeedParser extends BaseFeedParser  {	      
    protected GetGamesFeedParser(String feedUrl){
        super(feedUrl);
    }

    public void getGames(SyncGames service, String username, boolean autoAcceptAllGames){
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	spf.setNamespaceAware(true); // the handler matches local names, which only a namespace-aware parser fills
    	
    	// Do not resolve external entities in the feed
    	try {
    		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (Exception e) {
    		// The parser does not support these features
    	}
        
    	try {
    		SAXParser sp = spf.newSAXParser();
        	GetGamesFeedHandler handler = new GetGamesFeedHandler(service, username, autoAcceptAllGames);
        	// The \A delimiter makes next() return the whole stream as one token; an empty stream
        	// throws, which ends in the internet-error branch.
        	String feed = new Scanner(this.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        	// A reply starting with the 13-character <ErrorMessage tag is not parsed; the text
        	// from offset 14 up to the next '<' is passed on as the server message.
        	if (feed.startsWith("<ErrorMessage"))
        		service.IndicateServerMessage(feed.substring(14, feed.indexOf("<", 14)));
        	else
        		sp.parse(new InputSource(new StringReader(feed)), handler);
        } catch (SAXException sexc) {
			// Only SAX failures count as parsing errors; any other exception, including connection
			// and read failures, is reported as an internet error.
			service.IndicateGameParsingError();
        } catch (Exception e) {
			service.IndicateInternetError();
        }
    }
}
