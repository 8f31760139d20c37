/*
 * Loads a word list from an asset file on a background thread into a set of words and a set of
 * their prefixes, and answers word and prefix lookups from them. LoadDictionary starts
 * LoadAllWordsInBackground, which reads the size counts and dictionaryFileName, then sets
 * IsLoaded; lookups return false until then. The letter, score, annotation and bag methods here
 * return 0, empty strings or null.
 */
package com.brinotro.tilesbypost;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Defines the interface to a specific language
 */
public class TilesLanguage
{
    /**
     * Expected counts used only to size the maps up front.
     */
    protected int numberOfWordsInLanguage;
    protected int numberOfPrefixesInLanguage;
    protected int numberOfLettersInLanguage;
    protected String dictionaryFileName;
    // Set by the loading thread once the maps are filled and read on the UI thread.
    public volatile boolean IsLoaded;
    public volatile boolean IsLoading;
    public volatile boolean IsPrefixLoaded;
    protected HashMap<String, Boolean> allWordsDictionary;
    protected HashMap<String, Boolean> allPrefixesDictionary;
    
    /**
     * Only one load starts: the call does nothing while loading or once loaded.
     */
    public void LoadDictionary() {
    	if (!this.IsLoading && !this.IsLoaded) {
    		this.IsLoading = true;
	    	this.loadDictionaryRunnable = new Runnable() {
	    		public void run() {
	                LoadAllWordsInBackground();
	            }
	        };
	    	
			Thread loadWordsThread = new Thread(null, this.loadDictionaryRunnable, "LoadAllWordsBackground");
	        loadWordsThread.start();
    	}    	
    }
    
    
    protected Runnable loadDictionaryRunnable;
    private void LoadAllWordsInBackground()
    {
    	Log.d("TilesByPost", "Dictionary started loading");
    	// Capacity is count divided by 0.75, the default load factor, so the map holds every entry
    	// without resizing; 100000 words give 133334.
    	this.allWordsDictionary = new HashMap<String, Boolean>((int)Math.ceil((double)this.numberOfWordsInLanguage/0.75));
    	this.allPrefixesDictionary = new HashMap<String, Boolean>((int)Math.ceil((double)this.numberOfPrefixesInLanguage/0.75));
    	try
    	{
    		InputStream inputStream = MainActivity.mainContext.getAssets().open(this.dictionaryFileName);
    		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
    		
            String currentWord;
            
            while ((currentWord = reader.readLine()) != null)
            {
            	// Single-character lines are skipped.
            	if (currentWord.length() > 1)
            	{
            		this.allWordsDictionary.put(currentWord, true);
            		// Stores prefixes from two letters up to the whole word, so "CAT" adds "CA"
            		// and "CAT".
            		for (int i = 1; i < currentWord.length(); i++)
            			this.allPrefixesDictionary.put(currentWord.substring(0, i + 1), true);
            	}
            }
			reader.close();
			inputStream.close();
			// The flags change only after both maps are filled; after an IOException IsLoading
			// stays true, so LoadDictionary will not start again.
			this.IsLoaded = true;
			this.IsPrefixLoaded = true;
			this.IsLoading = false;
			Log.d("TilesByPost", "Dictionary finished loading " + allWordsDictionary.size() + ", " + allPrefixesDictionary.size());
    	}
		catch (IOException e)
		{			
			Log.d("TilesByPost", "Failed to load words");
		}
    }
    
    
    public boolean IsValidWord(String word)
    {
    	// Words shorter than two letters are never valid, and the lookup uses the upper-cased
    	// word.
    	if (word.length() < 2 || !this.IsLoaded) return false;
    	    	
    	return this.allWordsDictionary.containsKey(word.toUpperCase());
    }
    
    public boolean IsValidPrefix(String prefix)
    {
    	// Checks IsLoaded rather than IsPrefixLoaded; both are set together.
    	if (prefix.length() < 2 || !this.IsLoaded) return false;
    	
    	return this.allPrefixesDictionary.containsKey(prefix);
    }
    
	public int GetLetterIDForLetterString(String letterString)
    {
		return 0;
    }
	
	public String GetLetterStringForLetterID(int letterID)
	{
		return "";
	}
	
	public int GetScoreForLetterID(int letterID)
	{
		return 0;
	}
	
	public int GetScoreForLetterString(String letter)
	{
		return 0;
	}
	
	public String GetPercentileAnnotation(int percentile)
	{
		return "";
	}
	
	public ArrayList<String> GetTilesBag()
	{
		return null;
	}
	
}
