/*
 * Shows the user's record against one opponent. onCreate reads both names from the intent extras,
 * binds the views and an empty adapter, and starts a background thread that runs LoadHeadToHead.
 * LoadHeadToHead fetches the reply through GetUrl, scans it as text for the opponent's totals and
 * each game, and tallies wins, draws, losses and point differences. It then posts to the UI
 * thread: OnShowHeadToHeadStats fills the labels, adds a graph sized from the screen metrics read
 * in onStart and fills the list, while a failed fetch shows an error text instead.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HeadToHeadView extends Activity {
	static String GetHeadToHeadRestFormat  = "http://www.wordgames-server.example/play/methods/headtohead.php?username=%s&opponent=%s&cache=%s";
	
	TextView loadingTextView;
	ProgressBar progressBar;
	
	TextView opponentRankTextView;
	TextView winsTextView;
	TextView drawsTextView;
	TextView lossesTextView;
	TextView averagePointDiffTextView;
	
	ListView headToHeadListView;

	RelativeLayout graphPanel;
	
	ArrayList<HeadToHeadEntry> headToHeadEntries;
	HeadToHeadListAdapter headToHeadListAdapter;
	
	String username, opponent;
	/**
	 * Opponent totals, kept as the raw text cut from the reply.
	 */
	String opponentRank, opponentWins, opponentDraws, opponentLosses;
	
	/**
	 * Written by the background thread and read on the UI thread after the stats runnable is
	 * posted.
	 */
	int wins, losses, draws, averagePointDifference, totalGames;
	
	/**
	 * Read in onStart and passed to the graph view.
	 */
	int ScreenWidth;
	float PixelDensity;
	
    static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);

	Runnable loadHeadToHeadRunnable;
	
	/**
	 * Set by GetUrl when the connection or a read fails.
	 */
	boolean InternetErrorDetected;
	
	private Runnable ShowHeadToHeadStats = new Runnable(){
	      @Override
	      public void run()
	      {
	    	  OnShowHeadToHeadStats();
	      }
	};
	private Runnable IndicateInternetError = new Runnable(){
	      @Override
	      public void run()
	      {
	    	  progressBar.setVisibility(View.INVISIBLE);
			  loadingTextView.setText("Internet error.  Failed to load.");
	      }
	};
	
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    
        this.setContentView(R.layout.head_to_head_view);
	    
	    progressBar = (ProgressBar)findViewById(R.id.headToHeadViewProgress);
	    loadingTextView = (TextView)findViewById(R.id.headToHeadViewLoadingTextView);
	    
	    Bundle extras = getIntent().getExtras();

	    username = extras.getString("com.TilesByPost.Username");
	    opponent = extras.getString("com.TilesByPost.Opponent");
	    
	    graphPanel = (RelativeLayout)findViewById(R.id.pointDifferentialGraphPanel);
	    
	    // Prepare the page's list binding
    	headToHeadListAdapter = new HeadToHeadListAdapter(this, R.layout.head_to_head_row, new ArrayList<HeadToHeadEntry>());
	    
	    headToHeadListView = (ListView) findViewById(R.id.headtoheadListView);
	    headToHeadListView.setAdapter(headToHeadListAdapter);
	    
	    TextView opponentNameTextView = (TextView)findViewById(R.id.headToHeadOpponentNameTextView);
	    opponentNameTextView.setText("vs " + opponent.toUpperCase());
	    
	    opponentRankTextView = (TextView)findViewById(R.id.headToHeadOpponentRankTextView);
	    winsTextView = (TextView)findViewById(R.id.headToHeadWinsTextView);
	    drawsTextView = (TextView)findViewById(R.id.headToHeadDrawsTextView);
	    lossesTextView = (TextView)findViewById(R.id.headToHeadLossesTextView);
	    averagePointDiffTextView = (TextView)findViewById(R.id.headToHeadAveragePointDiffTextView);
	    
	    // Load the head-to-head data in the background
    	loadHeadToHeadRunnable= new Runnable(){
    		@Override
    		public void run() {
    			LoadHeadToHead();
    		}
    	};
    	
    	// Loading runs off the UI thread because it does blocking network I/O.
    	Thread thread =  new Thread(null, loadHeadToHeadRunnable, "LoadHeadToHeadBackground");
    	thread.start();
	}
	
	@Override 
	public void onStart(){
		super.onStart();
		
		ScreenWidth = getResources().getDisplayMetrics ().widthPixels;
		PixelDensity = getResources().getDisplayMetrics ().density;
	}
	
	private void LoadHeadToHead(){
		// The current millisecond count fills the cache parameter, so each request URL differs.
		long time = new java.util.Date().getTime();
		
		String encodedUsername = username, encodedOpponent = opponent;
		try {
			// Names are URL-encoded; a null name stays null and String.format writes it into the
			// URL as the text "null".
			if(username != null) encodedUsername = URLEncoder.encode(username, "UTF-8");
			if(opponent != null) encodedOpponent = URLEncoder.encode(opponent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available
		}
		
		String url = String.format(GetHeadToHeadRestFormat, encodedUsername, encodedOpponent,time);
		
		String html;

		html = GetUrl(url);
		
		// GetUrl returns an empty string on failure, so both checks catch a failed fetch.
		if(html == null || html.length() == 0 || InternetErrorDetected){
			runOnUiThread(IndicateInternetError);
			return;
		}
		
		// A reply that does not start with the HeadToHead tag, such as an error page, is treated
		// as a failure.
		if (!html.startsWith("<HeadToHead")){
			runOnUiThread(IndicateInternetError);
			return;
		}
		
		headToHeadEntries = new ArrayList<HeadToHeadEntry>();
		
		// Each search adds the key length plus one so the value starts after the opening quote:
		// opprank= has 8 characters, hence +9, and the value runs to the next apostrophe.
		int propertyStartIndex = html.indexOf("opprank=") + 9;
		int propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
		opponentRank = html.substring(propertyStartIndex, propertyEndIndex);

		// The header totals use the first match anywhere in the reply.
		propertyStartIndex = html.indexOf("wins=") + 6;
		propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
		opponentWins =  html.substring(propertyStartIndex, propertyEndIndex);
		
		propertyStartIndex = html.indexOf("draws=") + 7;
		propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
		opponentDraws =  html.substring(propertyStartIndex, propertyEndIndex);
		
		propertyStartIndex = html.indexOf("losses=") + 8;
		propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
		opponentLosses =  html.substring(propertyStartIndex, propertyEndIndex);

		wins = 0;
		losses = 0;
		draws = 0;
		averagePointDifference = 0;
		
		totalGames = 0;
		int i = html.indexOf("<Game");
		
		int currentUserScore = 0, currentOpponentScore = 0;
		
		while(i != -1){
			HeadToHeadEntry h = new HeadToHeadEntry();
			
			totalGames++;
			
			// Steps past the <Game tag name so the attribute searches start inside this game.
			i += 5;
			
			// Keys are searched in a fixed order, each from the previous value's position, so
			// every game must list playerwhite, lastmovedate, whitescore, blackscore and winner in
			// that order; playerwhite= has 12 characters, hence +13.
			propertyStartIndex = html.indexOf("playerwhite=", i) + 13;
			propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
			String playerWhite = html.substring(propertyStartIndex, propertyEndIndex);
			
			propertyStartIndex = html.indexOf("lastmovedate=", propertyStartIndex) + 14;
			propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
			String lastMoveDate = html.substring(propertyStartIndex, propertyEndIndex);
			
			propertyStartIndex = html.indexOf("whitescore=", propertyStartIndex) + 12;
			propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
			int whiteScore = Integer.parseInt(html.substring(propertyStartIndex, propertyEndIndex));

			propertyStartIndex = html.indexOf("blackscore=", propertyStartIndex) + 12;
			propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
			int blackScore = Integer.parseInt(html.substring(propertyStartIndex, propertyEndIndex));
			
			propertyStartIndex = html.indexOf("winner=", propertyStartIndex) + 8;
			propertyEndIndex = html.indexOf("'", propertyStartIndex);
		
			String winner =  html.substring(propertyStartIndex, propertyEndIndex);
			
			try {
				h.GameDate = FORMATTER.parse(lastMoveDate);
			} catch (ParseException pe) {
				// Shouldn't happen, but will accept error
				h.GameDate = new Date();
			}
			
			// A case-sensitive exact match on the white player's name gives the user the white
			// score; any other name makes the user black.
			if(this.username.compareTo(playerWhite) == 0){
				h.UserScore = whiteScore;
				h.OpponentScore= blackScore;
			} else {
				h.UserScore = blackScore;
				h.OpponentScore = whiteScore;
			}
			
			currentUserScore += h.UserScore;
			currentOpponentScore += h.OpponentScore;
			
			// The winner value DRAWGAME marks a draw; otherwise only an exact match on the
			// username counts as a win.
			if(winner.compareTo("DRAWGAME") == 0){
				draws++;
				h.Result = "Draw";
			} else if(winner.compareTo(this.username) == 0){
				wins++;
				h.Result = "Win";
			} else {
				losses++;
				h.Result = "Loss";
			}

			headToHeadEntries.add(h);
			
			// The next search starts from the winner value's position, so the loop ends when no
			// further <Game follows.
			i = html.indexOf("<Game", propertyStartIndex);
		}
		
		int gamesSoFar = 0;
		int pointsUserSoFar = 0;
		int pointsOpponentSoFar = 0;
		
		// Running average point difference, from the oldest game onwards
		for(i = headToHeadEntries.size() - 1; i >= 0; i--){
			HeadToHeadEntry h = headToHeadEntries.get(i);
			
			gamesSoFar++;
			pointsUserSoFar += h.UserScore;
			pointsOpponentSoFar += h.OpponentScore;
			
			// If the last entry is 30-20 and the one before it 15-21, their averages are 10 and
			// then (45-41)/2 = 2.
			h.AvgPointDiff = (float)(pointsUserSoFar - pointsOpponentSoFar) / gamesSoFar;
		}
		
		if(totalGames > 0){
			// Integer division truncates toward zero: a total difference of -7 over 2 games gives
			// -3.
			averagePointDifference = (currentUserScore - currentOpponentScore) / totalGames;
		}
		
		// The labels, graph and list are updated on the UI thread.
		runOnUiThread(ShowHeadToHeadStats);
	}
	
	private void OnShowHeadToHeadStats(){
		progressBar.setVisibility(View.INVISIBLE);
		loadingTextView.setVisibility(View.INVISIBLE);
		
		opponentRankTextView.setText("(rating: " + opponentRank + "   record: " + opponentWins + "-"+ opponentDraws + "-" + opponentLosses + ")");
		winsTextView.setText(String.format("%d", wins));
		drawsTextView.setText(String.format("%d", draws));
		lossesTextView.setText(String.format("%d", losses));
		
		if(totalGames > 0){
			// Zero and positive averages get an explicit + sign, while negatives carry their own.
			if(averagePointDifference < 0) averagePointDiffTextView.setText(String.format("%d", averagePointDifference));
			else averagePointDiffTextView.setText(String.format("+%d", averagePointDifference));
		}
		
		// Each call adds a new graph view to the panel.
		PointDifferentialGraphView view = new PointDifferentialGraphView(this, headToHeadEntries,ScreenWidth,PixelDensity);
		
        graphPanel.addView(view);
     
        // Entries go through the adapter so the list refreshes with them.
        headToHeadListAdapter.clear();
        for(HeadToHeadEntry h:headToHeadEntries) headToHeadListAdapter.add(h);
	}
	
	/**
	 * Returns the whole response body, or an empty string with InternetErrorDetected set when
	 * opening the connection fails.
	 */
	private String GetUrl(String urlString){
		InputStream is = null;
	
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			is = conn.getInputStream();
		} catch (Exception e) {
			InternetErrorDetected = true;
			return "";
		}
		
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
    	
		// Reads 50 bytes at a time as buffer fills up.
        int current = 0;
        byte[] chunk = new byte[50];
        
        try{
	        while ((current = bis.read(chunk,0,50)) != -1){
	           ba.write(chunk,0,current);
	        }
	        bis.close();
        } catch (Exception ex){
        	// Partial data is dropped, so a failed read also yields an empty string.
        	ba.reset();
        	InternetErrorDetected = true;
        }
	
        // The bytes are decoded with the platform default charset.
        return new String(ba.toByteArray());
	}
}
