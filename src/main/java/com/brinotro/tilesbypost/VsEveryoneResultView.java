/*
 * Shows how one player's score ranks against everyone else who played the same tiles: a rank
 * label, an animated percentile bar, a score graph, the tile grid, and a word list whose top word
 * is highlighted on the grid as it scrolls. InitializeWithGame must be called once after
 * inflation. It wires the child views, then either slides them in for a new result or, while
 * scores are still arriving, starts a background thread. That thread fetches the latest scores and
 * parses them into the game with ParseScoresResult. It then saves the game and posts
 * ShowUpdatedResults back to the UI thread, which redraws the bar and graph from the updated game
 * fields.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VsEveryoneResultView extends RelativeLayout
{
	Game game;
	View vsEveryoneListContainer;
	ListView vsEveryoneListView;
	ToggleButton showAllToggleButton;
	RoundResultTilesGridView tilesGridView;
	VsEveryoneWordsListAdapter vsEveryoneWordsListAdapter;
	TextView vs_everyone_rank_label;
	/**
	 * Index into the adapter's current word list that was last highlighted on the grid; -1 forces
	 * the next ShowCurrentSelectedWord call to highlight again.
	 */
	int currentSelectedWordIndex = -1;
	/**
	 * Milliseconds; a new result starts sliding in after animateAppearDelay and is in place after
	 * animateAppearDelay + animateAppearDuration.
	 */
	long animateAppearDelay = 500;
	long animateAppearDuration = 1000;
	/**
	 * Screen density in pixels per dip, used to turn the 35 dip row height in
	 * ShowCurrentSelectedWord into pixels.
	 */
	float dipScalar;
	/**
	 * Set by GetUrl when the request throws an exception.
	 */
	boolean InternetErrorDetected;
	Runnable getVsEveryoneScoresRunnable;
	FireworksOverlay fireworksOverlay;
	
	public VsEveryoneResultView(Context context)
	{
		super(context);
		Initialize(context);
	}

	public VsEveryoneResultView(Context context, AttributeSet attrs) // needed for inflating in xml
	{
		super(context,attrs);
		Initialize(context);
	}

	/**
	 * Inflates the layout as a single child of this view; the findViewById calls in the other
	 * methods search that child, so they only find anything after this has run.
	 */
	private void Initialize(Context context)
	{
		Resources resources = getResources();
		dipScalar = resources.getDisplayMetrics().density;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.vs_everyone_result_view, this,false);
		addView(viewGroup);
	}

	/**
	 * Fills every child view from theGame. playedMove is passed through to the bar and graph.
	 * isNewResult picks the question-mark label, a 2000 ms bar and graph start delay (500 + 500 +
	 * 1000) instead of 500, and the slide-in animations; without it, an unfinished result triggers
	 * a server refresh instead.
	 */
	public void InitializeWithGame(Game theGame, boolean playedMove, boolean isNewResult, FireworksOverlay fireworksOverlay)
	{
		game = theGame;
		this.fireworksOverlay = fireworksOverlay;
		
		int numberOfPlayers = game.VsEveryoneResultPlayerCount;
		Move currentMove = game.GetLastMove();
		if (currentMove != null && currentMove.WasEverPaused) numberOfPlayers++; // in case this player paused this game, we want to add back yourself to the total count
		
		// Example: rank 4 of 12 gives 1 - 3/11 = 0.727, percentile 72.7 and percentileInt 72; with
		// one player or none the rank is 0.
		float rank = game.VsEveryoneResultPlayerCount > 1 ? 1f - (game.VsEveryonePlayerRank - 1f) / (game.VsEveryoneResultPlayerCount - 1f) : 0f; // 0 is the worst rank, 1 is the best rank
		float percentile = rank * 100f;
		int percentileInt = (int) percentile;
		
		Resources res = getResources();

		vs_everyone_rank_label = (TextView) findViewById(R.id.vs_everyone_rank_label);
		if (isNewResult) vs_everyone_rank_label.setText(String.format(res.getString(R.string.VsEveryoneResultViewYourScoreQuestionMarks), numberOfPlayers));
		else vs_everyone_rank_label.setText(String.format(res.getString(R.string.VsEveryoneResultViewYourScoreRankedNoutOfM), game.VsEveryonePlayerRank, TilesDictionary.getInstance().GetPercentileAnnotation(game.VsEveryonePlayerRank, game.LanguageID), numberOfPlayers));

		// For percentile 72.7 this is 72.7 / 0.015 = 4848 ms.
		long fireworksDelay = (int) (percentile/0.015f); // calculate time in ms at which the bar view is at this percentile, given that each percentile takes about 67 ms to animate
		
		final VsEveryoneResultBarView vsEveryoneResultBarView = (VsEveryoneResultBarView) findViewById(R.id.vs_everyone_result_bar_view);
		vsEveryoneResultBarView.SetPercentile(game, percentileInt, playedMove, fireworksDelay, isNewResult ? animateAppearDelay + animateAppearDelay + animateAppearDuration : animateAppearDelay, this, fireworksOverlay);
		
		tilesGridView = (RoundResultTilesGridView) findViewById(R.id.roundResultTilesGridView);
		tilesGridView.SetTiles(game.TilesRound0, game.LanguageID);
		
		vsEveryoneListContainer = findViewById(R.id.vs_everyone_list_container);
		
		game.LoadAllGameWordCharacters();
		
		vsEveryoneListView = (ListView) findViewById(R.id.vs_everyone_result_list_view);
        vsEveryoneWordsListAdapter = new VsEveryoneWordsListAdapter(getContext(), game);
        vsEveryoneListView.setAdapter(vsEveryoneWordsListAdapter);
        
        // Every scroll event re-runs the highlight, which only touches the grid when the word at
        // the top changes.
        vsEveryoneListView.setOnScrollListener(
	        	new ListView.OnScrollListener() 
	        	{
				
				@Override 
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				
				@Override 
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) 
				{
					ShowCurrentSelectedWord();
				}
	    });
        
        // Before layout the list has no children, so this highlights index 0, the highest-scoring
        // word of the list shown.
        ShowCurrentSelectedWord();
        
        showAllToggleButton = (ToggleButton) findViewById(R.id.vs_everyone_show_all_toggle);
        showAllToggleButton.setOnCheckedChangeListener
		(
			new ToggleButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
		            // Reset to -1 so the highlight is redone even when the computed index stays
		            // the same after the list content changes.
		            currentSelectedWordIndex = -1;
		            
					if (isChecked) vsEveryoneWordsListAdapter.ShowAllWords();
					else vsEveryoneWordsListAdapter.ShowFoundWords();
					
					ShowCurrentSelectedWord();
					
					// Scrolls back to the top so the highlighted word matches the top of the new
					// list.
					vsEveryoneListView.setSelection(0);
				}
			}
		);

        // Scores arrive dot-separated, so this counts the results received so far; e.g. "50.40"
        // with 12 players gives ratioDone 2/12 = 0.167, and a player count of 0 treats the graph
        // as complete.
        int numResults = game.VsEveryoneScores.split("\\.").length;
        float ratioDone = game.VsEveryoneResultPlayerCount > 0 ? (float)numResults / (float)game.VsEveryoneResultPlayerCount : 1f;
    	long vsEveryoneGraphDelay = isNewResult ? animateAppearDuration + animateAppearDelay + animateAppearDelay : animateAppearDelay;
        final VsEveryoneGraphView vsEveryoneGraphView = (VsEveryoneGraphView) findViewById(R.id.vs_everyone_graph_view);
		vsEveryoneGraphView.SetGame(game, ratioDone, playedMove, fireworksDelay, vsEveryoneGraphDelay);

		if (isNewResult)
		{
			float screenWidth = res.getDisplayMetrics().widthPixels;
	    	
			// animate the graph from the right
			Animation graphAnimation = new TranslateAnimation(screenWidth, 0, 0, 0);
    		graphAnimation.setDuration(animateAppearDuration);
    		graphAnimation.setStartOffset(animateAppearDelay);
			// setFillBefore keeps each view at its off-screen start position during the 500 ms
			// start offset instead of showing it in place first.
			graphAnimation.setFillBefore(true);
			vsEveryoneGraphView.startAnimation(graphAnimation);
			
			// animate the results from the left
    		Animation resultsAnimation = new TranslateAnimation(-screenWidth, 0, 0, 0);
    		resultsAnimation.setDuration(animateAppearDuration);
    		resultsAnimation.setStartOffset(animateAppearDelay);
			resultsAnimation.setFillBefore(true);
			vsEveryoneResultBarView.startAnimation(resultsAnimation);
			// One Animation object is shared by the five left-hand views so they move together.
			vs_everyone_rank_label.startAnimation(resultsAnimation);
			tilesGridView.startAnimation(resultsAnimation);
			vsEveryoneListContainer.startAnimation(resultsAnimation);
			showAllToggleButton.startAnimation(resultsAnimation);
		}
		else
		{
			if (!game.VsEveryoneResultScoresIsFinished) // results are still coming in, so fetch the latest scores from the server in the background
			{
				getVsEveryoneScoresRunnable = new Runnable()
				{
					public void run() 
					{
						UpdateResultsFromServer();
					}
				};
				// The network call runs off the UI thread; UpdateResultsFromServer hands its UI
				// work back with post().
				Thread thread =  new Thread(null, getVsEveryoneScoresRunnable, "GetVsEveryoneResultsBackground");
				thread.start();
			}
		}
	}

	/**
	 * Runs on the background thread. It reads the stored credentials and requests the scores,
	 * adding the current time in milliseconds so each URL differs. Only if the reply parses does
	 * it mark the last move submitted and the game over, then save it. A failed request yields an
	 * empty string, which ParseScoresResult rejects without touching the game.
	 */
	private void UpdateResultsFromServer() 
	{
		SettingsDatabase myDb = new SettingsDatabase(getContext());
		myDb.open();
		String username = myDb.getSetting("username");
		String password = myDb.getSetting("password");
		myDb.close();
		
		long cacheFix = new Date().getTime();
		String url = String.format(GetVsEveryoneScoresRestFormat, username, password, game.VsEveryoneGameID, cacheFix);
		String result = GetUrl(url);

		if (ParseScoresResult(game, result)) 
		{
			// mark the move as submitted and the game as over
			game.GetLastMove().WasSubmitted = true;
			game.LastMoveDate = new Date();
			game.GameOver = true;
			
			MainActivity.SaveGameToStorage(getContext(), game);

			// View changes must happen on the UI thread, so the redraw is queued there with
			// post().
			post(
					new Runnable() 
					{
						public void run() 
						{
							ShowUpdatedResults();
						}
					}
				);
		}
	}

	/**
	 * Reads a scores reply (vse.php) into the game's vs everyone fields and the player's rank.
	 * Returns false when the reply is not a scores list.
	 */
	static boolean ParseScoresResult(Game game, String result)
	{
		if (result.startsWith("<Scores")) 
		{
			// <Scores playercount='12' isfinished='0'>50.40</Scores>
			String searchfor = "playercount='";
			// Each attribute is read as the text between its opening quote and the next single
			// quote; a missing attribute leaves that game field as it was.
			int pos1 = result.indexOf(searchfor);
			if (pos1 != -1) 
			{
				pos1 += searchfor.length();
				int pos2 = result.indexOf("'", pos1);
				String theplayercount = result.substring(pos1, pos2);
				game.VsEveryoneResultPlayerCount = Integer.parseInt(theplayercount);
			}
				
			searchfor = "isfinished='";
			pos1 = result.indexOf(searchfor);
			if (pos1 != -1) 
			{
				pos1 += searchfor.length();
				int pos2 = result.indexOf("'", pos1);
				String isFinished = result.substring(pos1, pos2);
				game.VsEveryoneResultScoresIsFinished = (Integer.parseInt(isFinished) == 1);
			}
			
			// The first '>' closes the opening tag, so the score list runs from there to the next
			// '<'.
			pos1 = result.indexOf(">");
			if (pos1 != -1) 
			{
				pos1+=1;
				int pos2 = result.indexOf("<", pos1);
				game.VsEveryoneScores = result.substring(pos1, pos2);
			}
			
			// now find my score's rank, and set my score's result in game.VsEveryonePlayerRank
			String scoreStrings[] = game.VsEveryoneScores.split("\\.");
			
			// Any non-numeric entry, including an empty list, makes Integer.parseInt throw
			// NumberFormatException.
			ArrayList<Integer> scores = new ArrayList<Integer>(scoreStrings.length);
			for(String scoreString : scoreStrings) scores.add(Integer.parseInt(scoreString));

			Collections.sort
			(
				scores, 
				new Comparator<Integer>() 
				{
					@Override
					public int compare(Integer integer1, Integer integer2) { return integer2 - integer1; }
				}
			);

			// Trace for the example above with my score 45: sorted [50, 40]; 45 < 50 makes the
			// rank 2, then 45 >= 40 stops the loop, so playerRank is 2.
			int playerRank = 1;
			// The game must have a last move here, as it is dereferenced without a null check.
			int myScore = game.GetLastMove().Score;

			for(int i = 0; i < scores.size(); i++)
			{
				if (myScore >= scores.get(i)) break;
				playerRank++; // each score above mine increases the rank; the list holds my own score too, and a tie shares the rank
			}
			
			// interpolate the accurate normalized rank position, after the m priors have been accounted for, e.g. only 1000 out of 10,000 results have arrived, and the player was rank 100, then that is normalized to represent rank 1000 out of 10,000.
			float scoreFraction = game.VsEveryoneResultPlayerCount > 0 ? (float) scores.size() / (float) game.VsEveryoneResultPlayerCount : 1f;
			// Continuing the example: 2 of 12 scores gives scoreFraction 0.167, normalizedRank 1 /
			// 0.167 = 6, and VsEveryonePlayerRank round(1 + 6) = 7.
			float normalizedRank = (playerRank - 1) / scoreFraction;
			
			game.VsEveryonePlayerRank = Math.round(1f + normalizedRank);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Runs on the UI thread after a refresh. It recomputes the percentile and fireworks delay from
	 * the updated rank as InitializeWithGame does, but always passes true as the played flag and
	 * uses the 500 ms start delay. It also sets the question-mark label, leaving the ranked label
	 * to ShowFinalResultsAfterAnimationCompleted.
	 */
	public void ShowUpdatedResults() 
	{
		int numberOfPlayers = game.VsEveryoneResultPlayerCount;
		Move currentMove = game.GetLastMove();
		if (currentMove != null && currentMove.WasEverPaused) numberOfPlayers++; // in case this player paused this game, we want to add back yourself to the total count
		
		float rank = game.VsEveryoneResultPlayerCount > 1 ? 1f - (game.VsEveryonePlayerRank - 1f) / (game.VsEveryoneResultPlayerCount - 1f) : 0f; // 0 is the worst rank, 1 is the best rank
		float percentile = rank * 100f;
		int percentileInt = (int) percentile;
		
		Resources res = getResources();
		vs_everyone_rank_label.setText(String.format(res.getString(R.string.VsEveryoneResultViewYourScoreQuestionMarks), numberOfPlayers));

		long fireworksDelay = (int) (percentile/0.015f); // calculate time in ms at which the bar view is at this percentile, given that each percentile takes about 67 ms to animate

		final VsEveryoneResultBarView vsEveryoneResultBarView = (VsEveryoneResultBarView) findViewById(R.id.vs_everyone_result_bar_view);
		vsEveryoneResultBarView.SetPercentile(game, percentileInt, true, fireworksDelay, animateAppearDelay, this, fireworksOverlay);
		
        int numResults = game.VsEveryoneScores.split("\\.").length;
        float ratioDone = game.VsEveryoneResultPlayerCount > 0 ? (float)numResults / (float)game.VsEveryoneResultPlayerCount : 1f;
        
        final VsEveryoneGraphView vsEveryoneGraphView = (VsEveryoneGraphView) findViewById(R.id.vs_everyone_graph_view);
        vsEveryoneGraphView.SetGame(game, ratioDone, true, fireworksDelay, animateAppearDelay);
	}

	/**
	 * Writes the final "ranked N out of M" label, using the same paused-player count adjustment as
	 * the other two methods.
	 */
	public void ShowFinalResultsAfterAnimationCompleted() 
	{
		int numberOfPlayers = game.VsEveryoneResultPlayerCount;
		Move currentMove = game.GetLastMove();
		if (currentMove != null && currentMove.WasEverPaused) numberOfPlayers++; // in case this player paused this game, we want to add back yourself to the total count
		
		TextView vs_everyone_rank_label = (TextView) findViewById(R.id.vs_everyone_rank_label);
		Resources res = getResources();
		vs_everyone_rank_label.setText(String.format(res.getString(R.string.VsEveryoneResultViewYourScoreRankedNoutOfM), game.VsEveryonePlayerRank, TilesDictionary.getInstance().GetPercentileAnnotation(game.VsEveryonePlayerRank, game.LanguageID), numberOfPlayers));
	}
	
	/**
	 * Finds the row scrolled to the top by assuming every row is 35 dip tall: pixels scrolled =
	 * -(first child's top) + firstVisiblePosition * row height, divided by the row height and
	 * rounded. Example at density 2: a 70 px row, position 3 and top -20 give 230 / 70 = 3.29, so
	 * index 3. getItem clamps the index into the current word list.
	 */
	private void ShowCurrentSelectedWord()
	{
		int spaceTakenUpOnTopByFirstChild = 0;
		
		View firstVisibleListItemChild = vsEveryoneListView.getChildAt(0);
		if (firstVisibleListItemChild != null) 
		{
			spaceTakenUpOnTopByFirstChild = (int)(-firstVisibleListItemChild.getTop() + vsEveryoneListView.getFirstVisiblePosition() * 35 * dipScalar);
		}
		
		float rowHeight = 35f * dipScalar;
		
		int index = Math.round((float)spaceTakenUpOnTopByFirstChild/rowHeight);
		
		if (vsEveryoneWordsListAdapter != null && currentSelectedWordIndex != index)
		{
			currentSelectedWordIndex = index;
			
			Object item = vsEveryoneWordsListAdapter.getItem(index);
			if (item != null)
			{
				Word word = (Word) item;
				tilesGridView.HighlightWord(word);
			}
		}
	}
	
	///////////////////////////////////////////////////////
	// For reading and writing back to web server       //
	/////////////////////////////////////////////////////
	static String GetVsEveryoneScoresRestFormat = "http://www.tiles-scores.example/tiles/methods/vse.php?a=1&b=%s&c=%s&d=%s&cache=%s";

	/**
	 * Reads the whole response body in 50-byte chunks and decodes it with the platform default
	 * charset; any exception sets InternetErrorDetected and returns an empty string.
	 */
	private String GetUrl(String url) 
	{  
		try 
		{  
			URL urlObj = new URL(url);  
			URLConnection conn = urlObj.openConnection();
			
			InputStream is = conn.getInputStream();
 
			BufferedInputStream bis = new BufferedInputStream(is);  
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			int buffSize = 50;  
			byte[] buff = new byte[buffSize];  
			int i = 0;  
			
			while ((i = bis.read(buff, 0, buffSize)) != -1) 
			{  
				baos.write(buff, 0, i);  
			}
			bis.close();
			 
			return new String(baos.toByteArray());  
		} 
		catch (Exception e)
		{
			InternetErrorDetected = true;
		}
		
		return "";
	}
}
