/*
 * Shows the leaderboard for the saved language. onCreate reads the username and language ID from
 * the settings database, binds an empty adapter and starts a background thread. That thread
 * downloads the board and parses each user tag into a LeaderboardEntry. It then posts to the UI
 * thread either the list fill or a network error message. The parsed list lives in a field that
 * the worker fills completely before posting the runnable that reads it.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

public class LeaderboardView extends Activity {
	static String GetLeaderboardRestFormat = "http://www.wordtiles.example/app/methods/leaderboard.php?languageID=%d&cache=%s";
	ProgressBar progressBar;
	TextView loadingTextView;
	Runnable loadLeaderboardRunnable;
	ListView leaderboardListView;
	LeaderboardListAdapter leaderboardListAdapter;
	ArrayList<LeaderboardEntry> leaderboardEntries;
	/**
	 * Set by GetUrl when the request throws, and checked after the call so an exception counts as
	 * a network failure.
	 */
	boolean InternetErrorDetected;
	int languageID;
	
	/**
	 * Stops the spinner and swaps the loading text for the network error string; the text view
	 * stays visible to show it.
	 */
	private Runnable IndicateInternetError = new Runnable() {
		  public void run() {
				progressBar.setVisibility(View.INVISIBLE);
				loadingTextView.setText(getResources().getString(R.string.NetworkError));
		  }
		};

	private Runnable ShowLeaderboardResult = new Runnable() {
			  public void run() {
				  OnShowLeaderboardEntries();
			  }
			};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leaderboard_view);

        progressBar = (ProgressBar)findViewById(R.id.leaderboardViewProgress);
        
        loadingTextView = (TextView)findViewById(R.id.leaderboardViewLoadingTextView);
		SettingsDatabase sdb = new SettingsDatabase(this);
		sdb.open();
		String Username = sdb.getSetting("username");
		// The language ID is stored as text (LoginScreen writes it) and parsed into the int placed
		// in the request URL.
		languageID = Integer.parseInt(sdb.getSetting("languageID"));
		sdb.close();

		leaderboardListAdapter = new LeaderboardListAdapter(this, R.layout.leaderboard_row, new ArrayList<LeaderboardEntry>(), Username);
		leaderboardListView = (ListView) findViewById(R.id.leaderboardListView);
		leaderboardListView.setAdapter(leaderboardListAdapter);

		loadLeaderboardRunnable = new Runnable() {
			public void run() {
				LoadLeaderboard();
			}
		};
		Thread thread = new Thread(null, loadLeaderboardRunnable,
				"LoadLeaderboardBackground");
		thread.start();
    }
    
    private void LoadLeaderboard() {
		Date dt = new Date();
		// The current time in milliseconds fills the cache parameter, so each request URL is
		// different.
		long CacheBypass = dt.getTime();
		String LeaderboardResponse = GetUrl(String.format(GetLeaderboardRestFormat, languageID, CacheBypass));

		if (LeaderboardResponse == null || LeaderboardResponse.length() == 0 || InternetErrorDetected) {
			runOnUiThread(IndicateInternetError);
		} else {
			if (LeaderboardResponse.startsWith("<Leaderboard>")) {
				leaderboardEntries = new ArrayList<LeaderboardEntry>();
				int SearchIndex = 0;
				int rank = 1;
				SearchIndex = LeaderboardResponse.indexOf("<user", SearchIndex);
				// Each pass reads five single-quoted values at fixed offsets, which line up only
				// when every attribute name is one character. In <user u='ann' r='1500' ...,
				// adding 9 to the index of <user lands on a, and adding 5 to a closing quote skips
				// ' r=' to reach the next value.
				while (SearchIndex != -1) {
					// Skip past the tag to the first attribute value
					SearchIndex += 9;

					int Quote = LeaderboardResponse.indexOf("'", SearchIndex);
					String username = LeaderboardResponse.substring(SearchIndex,
							Quote);
					Quote += 5;
					int SecondQuote = LeaderboardResponse.indexOf("'", Quote);
					String rating = LeaderboardResponse.substring(Quote,
							SecondQuote);
					Quote = SecondQuote + 5;
					SecondQuote = LeaderboardResponse.indexOf("'", Quote);
					String wins = LeaderboardResponse.substring(Quote,
							SecondQuote);
					Quote = SecondQuote + 5;
					SecondQuote = LeaderboardResponse.indexOf("'", Quote);
					String losses = LeaderboardResponse.substring(Quote,
							SecondQuote);
					Quote = SecondQuote + 5;
					SecondQuote = LeaderboardResponse.indexOf("'", Quote);
					String skipped = LeaderboardResponse.substring(Quote,
							SecondQuote);

					// The rank is the loop counter, not a server value. The record shows
					// wins-losses, so 12 wins and 3 losses give 12-3.
					LeaderboardEntry leaderboardEntry = new LeaderboardEntry(
							String.format("%s", rank), username, rating, wins
									+ "-" + losses);
					leaderboardEntries.add(leaderboardEntry);

					// The next search starts at the last closing quote read; the loop ends once
					// indexOf finds no later <user.
					SearchIndex = SecondQuote;
					SearchIndex = LeaderboardResponse.indexOf("<user",
							SearchIndex);
					rank++;
				}
				// Posted only after the whole list is built, so the UI thread never reads a
				// partial list.
				runOnUiThread(ShowLeaderboardResult);
			} else {
				runOnUiThread(IndicateInternetError);
			}
		}
	}

 	/**
 	 * Runs on the UI thread. It hides both loading indicators, then replaces the adapter's
 	 * contents; ArrayAdapter's clear and add notify the list view by default.
 	 */
 	private void OnShowLeaderboardEntries() {
		progressBar.setVisibility(View.INVISIBLE);
		loadingTextView.setVisibility(View.INVISIBLE);
		leaderboardListAdapter.clear();
		for (LeaderboardEntry entry : leaderboardEntries) {
			leaderboardListAdapter.add(entry);
		}
    }

    /**
     * Reads the body into memory in 50-byte chunks and decodes it with the platform default
     * charset. Any exception, from URL parsing to reading, sets InternetErrorDetected and returns
     * an empty string.
     */
    private String GetUrl(String url) {
		try {
			URL leaderboardURL = new URL(url);
			URLConnection tc = leaderboardURL.openConnection();

			InputStream in = tc.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			byte[] buffer = new byte[50];
			int result = bis.read(buffer, 0, 50);
			while (result != -1) {
				buf.write(buffer, 0, result);
				result = bis.read(buffer, 0, 50);
			}
			bis.close();

			return new String(buf.toByteArray());
		} catch (Exception ex) {
			InternetErrorDetected = true;
			return "";
		}
	}

}
