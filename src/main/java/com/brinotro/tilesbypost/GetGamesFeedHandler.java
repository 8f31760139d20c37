/*
 * Builds Game objects from a SAX stream of the games feed. startElement reads the user's rank and
 * record from the user element and opens a new Game on each Game element; later move and chat
 * elements are added to that current game. characters gathers text into a shared builder, and
 * endElement uses that text for chat messages and adds each finished Game to gamesFound.
 * startDocument must run first, since it creates the builder, and endDocument passes the user
 * totals and the collected games to the SyncGames service.
 */
package com.brinotro.tilesbypost;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetGamesFeedHandler extends DefaultHandler {
	public ArrayList<Game> gamesFound = new ArrayList<Game>();
	public SyncGames syncGamesService;
	
	/**
	 * When true, each new game is marked accepted, and at its end tag its moves are marked
	 * started, finished and submitted.
	 */
	boolean autoAcceptAllGames;
	
	String Username;
	/**
	 * Filled from the user element's attributes and reported in endDocument; they stay zero if the
	 * feed has no user element.
	 */
	private int rank, wins, losses, draws;
    /**
     * Replaced on each Game start tag; move and chat elements add to whichever game is current.
     */
    private Game currentGame;
    private Message currentMessage;
    
    /**
     * Collects character data until an end tag inside a game replaces it; startDocument creates
     * it.
     */
    private StringBuilder builder;
    
    /**
     * Element and attribute local names, each matched ignoring case.
     */
    static final String USER = "user";
    static final String GAME = "Game";
    static final String LANGUAGEID = "languageid";
    static final String GAMEID = "id";
    static final String TILES = "tiles";
    static final String PLAYERWHITE = "playerwhite";
    static final String PLAYERBLACK = "playerblack";
    static final String OPPONENTRANK = "opponentrank";
    static final String PLAYERPRERANK = "playerprerank";
    static final String WHITESCORE = "whitescore";
    static final String BLACKSCORE = "blackscore";
    static final String GAMEOVER = "gameover";
    static final String PLAYERPOSTRANK = "playerpostrank";
    static final String REJECTED = "rejected";
    static final String ISRANKED = "isranked";
    static final String STARTDATE = "startdate";
    static final String LASTMOVEDATE = "lastmovedate";
    static final String ARCHIVED = "archived";
    
    static final String MOVE = "e";
    static final String MOVESCORE = "s";
    static final String MOVEINFO  = "m";
    static final String CHAT = "c";
    
    static final String RANK = "r";
    static final String LOSSES = "l";
    static final String WINS = "w";
    static final String DRAWS = "d";
    
    static final String NAME = "n";
    
    /**
     * Parses the feed's start and last-move date attributes.
     */
    static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);

    
    public GetGamesFeedHandler(SyncGames service, String username, boolean autoAccept) {
    	syncGamesService = service;
    	Username = username;
    	
    	autoAcceptAllGames = autoAccept;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        
        // A chunk holding only a single newline is dropped, but longer whitespace runs are still
        // appended.
        if(length==1 && ch[start] == '\n'){
        	return;
        }
        
        builder.append(ch, start, length);
    }
    
    @Override
    public void startElement(String uri,
            String localName,
            String qName,
            Attributes atts)
            throws SAXException {
    	super.startElement(uri, localName, qName, atts);
    	
    	int i, numAttributes = 0;
    	String currentAtribute;
    	
    	if(localName.equalsIgnoreCase(USER)){
    		// A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
    		// handler.
    		numAttributes = atts.getLength ();
    		for(i = 0; i < numAttributes; i++){
    			currentAtribute = atts.getLocalName(i);
    			if(currentAtribute.equalsIgnoreCase(RANK)){
    				rank = Integer.parseInt(atts.getValue(i));
    			} else if(currentAtribute.equalsIgnoreCase(DRAWS)){
        			draws = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(LOSSES)){
        			losses = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(WINS)){
        			wins = Integer.parseInt(atts.getValue(i));
        		}
    		}
    		// If Current element is a newly found Game.
    	} else if (localName.equalsIgnoreCase( GAME )){
            // Later move and chat elements attach to this game until the next Game tag.
            currentGame = new Game();
            currentGame.Type = GameType.Online;
            if(autoAcceptAllGames) currentGame.GameWasAccepted = true;

    		numAttributes = atts.getLength ();
        	for(i = 0; i < numAttributes; i++){
        		currentAtribute = atts.getLocalName(i);
        		if(currentAtribute.equalsIgnoreCase(GAMEID)){
        			currentGame.ID = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(LANGUAGEID)){
        			currentGame.LanguageID = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(TILES)){
        			// Rounds are dash-separated: "ABC-DEF" sets TilesRound0 to "ABC" and
        			// TilesRound1 to "DEF" and leaves TilesRound2 unchanged; pieces after the
        			// third are ignored.
        			String[] tileList = atts.getValue(i).split("-");
        			
        			if(tileList.length > 0) currentGame.TilesRound0 = tileList[0];
        			if(tileList.length > 1) currentGame.TilesRound1 = tileList[1];
        			if(tileList.length > 2) currentGame.TilesRound2 = tileList[2];
        			
        		} else if(currentAtribute.equalsIgnoreCase(PLAYERWHITE)){
        			currentGame.WhitePlayer = atts.getValue(i);
        		} else if(currentAtribute.equalsIgnoreCase(PLAYERBLACK)){
        			currentGame.BlackPlayer = atts.getValue(i);
        		} else if(currentAtribute.equalsIgnoreCase(WHITESCORE)){
        			currentGame.WhiteScore = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(BLACKSCORE)){
        			currentGame.BlackScore = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(OPPONENTRANK)){
        			currentGame.OpponentRank = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(GAMEOVER)){
        			// Flag attributes are true only for the value 1; any other number gives false.
        			currentGame.GameOver = Integer.parseInt(atts.getValue(i)) == 1;
        		} else if(currentAtribute.equalsIgnoreCase(PLAYERPOSTRANK)){
        			currentGame.PlayerRank = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(PLAYERPRERANK)){
        			currentGame.PlayerPreRank = Integer.parseInt(atts.getValue(i));
        		} else if(currentAtribute.equalsIgnoreCase(REJECTED)){
        			currentGame.Rejected = Integer.parseInt(atts.getValue(i)) == 1;
        		} else if(currentAtribute.equalsIgnoreCase(ISRANKED)){
        			currentGame.IsRanked = Integer.parseInt(atts.getValue(i)) == 1;
        		} else if(currentAtribute.equalsIgnoreCase(STARTDATE)){
        			try {
						// A malformed date falls back to the current time instead of stopping the
						// parse.
						currentGame.FirstMoveDate = FORMATTER.parse(atts.getValue(i));
					} catch (ParseException e) {
						// Shouldn't happen, but will accept error
						currentGame.FirstMoveDate = new Date();
					}
        		} else if(currentAtribute.equalsIgnoreCase(LASTMOVEDATE)){
        			try {
						currentGame.LastMoveDate = FORMATTER.parse(atts.getValue(i));
					} catch (ParseException e) {
						// Shouldn't happen, but will accept error
						currentGame.LastMoveDate = new Date();
					}
        		} else if(currentAtribute.equalsIgnoreCase(ARCHIVED)){
        			currentGame.IsArchived = Integer.parseInt(atts.getValue(i)) == 1;
        		}
    		}
    	} else if(localName.equalsIgnoreCase(MOVE)){
    		// It is a move
    		numAttributes = atts.getLength ();
    		Move currentMove = null;
    		
    		int moveScore = 0;
    		
        	for(i = 0; i < numAttributes; i++){
        		currentAtribute = atts.getLocalName(i);
        		// The s and m attributes may come in either order: a score read first waits in
        		// moveScore until m creates the move, and a score read afterwards is written
        		// straight onto the move.
        		if(currentAtribute.equalsIgnoreCase(MOVESCORE)){
        			moveScore = Integer.parseInt(atts.getValue(i));
        			
        			if(currentMove != null) currentMove.Score = moveScore;
        		} else if(currentAtribute.equalsIgnoreCase(MOVEINFO)){
        			// The colour flag is taken from the game as it stands before this move is
        			// added to AllMoves.
        			currentMove = Move.GenerateMoveFromServerData(atts.getValue(i), currentGame.IsWhiteMove());
        			currentMove.Score = moveScore;
        		}
        	}
        	
        	// A move element without an m attribute adds nothing.
        	if(currentMove != null){
        		currentMove.IsBlack = !currentGame.IsWhiteMove();
        		currentGame.AllMoves.add(currentMove);
        	}
    	} else if(localName.equalsIgnoreCase(CHAT)){
    		// It is a chat message
    		numAttributes = atts.getLength ();
    		
    		// The message text is set from the builder at the matching end tag.
    		currentMessage = new Message();

        	for(i = 0; i < numAttributes; i++){
        		currentAtribute = atts.getLocalName(i);
        		if(currentAtribute.equalsIgnoreCase(NAME)){
        			// Any sender name other than the user's, compared ignoring case, marks the
        			// message as sent by the opponent.
        			currentMessage.IsSentByOpponent = !atts.getValue(i).equalsIgnoreCase(Username);
        		}
        	}
    	}  
    }
    
    @Override
    public void endElement(String uri,
            String localName,
            String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        
		// End tags seen before the first Game element do nothing, and the builder is not replaced
		// there.
		if(currentGame != null){
	        if(localName.equalsIgnoreCase( GAME )){
	            // Assume if Username does not match Black player, the user is white
	        	currentGame.PlayerIsWhite = currentGame.BlackPlayer.compareToIgnoreCase(Username) != 0;
	        	
	        	if(this.autoAcceptAllGames){
	        		// Auto-accepted games treat every downloaded move as already played and sent.
	        		for(Move move:currentGame.AllMoves){
	        			move.IsStarted = true;
	        			move.IsFinished = true;
	        			move.WasSubmitted = true;
	        		}
	        		
	        		// The move index becomes the move count, while the message index becomes the
	        		// last message position, which is -1 when there are no messages.
	        		currentGame.LastMoveResultViewedIndex = currentGame.AllMoves.size();
	        		currentGame.LastMessageViewedIndex = currentGame.Messages.size() - 1;
	        	}
	        	
	        	gamesFound.add(currentGame);
	        } else if(localName.equalsIgnoreCase( CHAT )){
	        	// The builder holds everything gathered since the previous closing tag, so this
	        	// text includes whitespace before the chat start tag as well as its content.
	        	currentMessage.Text = builder.toString();
	        	if(currentMessage == null) currentMessage = new Message();
	        	
	        	currentGame.Messages.add(currentMessage);
	        }
	
	        // Text collection starts afresh after each closing tag inside a game.
	        builder = new StringBuilder();
		}
    }
    
    @Override
    public void startDocument () throws SAXException{
    	super.startDocument();
    	// Must run before any characters call appends to the builder.
    	builder=new StringBuilder();
    }
    
    @Override
    public void endDocument () throws SAXException{
    	super.endDocument();
    	// Runs once, after the whole feed is parsed, and hands over the user totals and every game
    	// collected.
    	syncGamesService.OnCompletedGettingGames(rank, wins, draws, losses, gamesFound);
    }
}
