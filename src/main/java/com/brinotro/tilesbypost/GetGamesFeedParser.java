package com.brinotro.tilesbypost;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class GetGamesFeedParser extends BaseFeedParser  {	      
    protected GetGamesFeedParser(String feedUrl){
        super(feedUrl);
    }

    public void getGames(SyncGames service, String username, boolean autoAcceptAllGames){
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	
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
        	sp.parse(this.getInputStream(), handler);
        } catch (SAXException sexc) {
			service.IndicateGameParsingError();
        } catch (Exception e) {
			service.IndicateInternetError();
        }
    }
}
