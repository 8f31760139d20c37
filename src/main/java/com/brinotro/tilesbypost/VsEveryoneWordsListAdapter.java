/*
 * Feeds the result screen's word list from the game's first-round tiles: every word the tiles can
 * form, or only those the last move played, each sorted by score with the highest first. Rows run
 * as a blank row, a title row with the word count, the words, then two blank rows, so row index 2
 * holds word 0. ShowAllWords and ShowFoundWords swap which list backs the rows. getItem indexes
 * that same list directly, without the two-row offset.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VsEveryoneWordsListAdapter extends BaseAdapter 
{
	private Context context;
	private Game game;
	private int round;
	private ArrayList<Word> allWords;
	private ArrayList<Word> foundWords;
	private ArrayList<Word> currentWords;
	private boolean isShowingAllWords = false;
    int accentColor = Color.argb(255, 0, 160, 0);
    float wordTextSize = 26;
    float titleTextSize = 18;
    
    /**
     * Taken from the move's FoundWords, so it can differ from foundWords.size(), which counts only
     * the played words that the tile search also produced.
     */
    int totalWordsFound;
    int totalWordsAvailable;

    public VsEveryoneWordsListAdapter(Context context, Game game) 
    { 
    	this.context = context;
        this.game = game;
    	
        this.game.LoadAllGameWordCharacters();
        String tiles = this.game.TilesRound0;
        Move move = this.game.GetLastMove();
        FindAllWordsResult findAllWordsResult = new FindAllWordsResult();
        allWords = Game.FindAllWords(tiles, this.game.LanguageID, findAllWordsResult);
        foundWords = new ArrayList<Word>();
        totalWordsAvailable = allWords.size();
        totalWordsFound = move.FoundWords.size();
        for(Word word : allWords)
        {
        	boolean isAlreadyPlayedWord = move.IsWordAlreadyPlayed(word);
	        if (isAlreadyPlayedWord)
	        {
	        	// The flag is set on the Word object itself, which also sits in allWords, so the
	        	// word keeps the accent background in the all-words list.
	        	word.IsFoundByBlack = true;
	        	foundWords.add(word);
	        }
        }
        
        // Both lists hold the same Word objects, and each is sorted on its own so either can be
        // shown in score order.
        Collections.sort
        (
    		allWords,
            new Comparator<Word>() 
            {
        		public int compare(Word word1, Word word2) { return word2.Score - word1.Score; } // highest score first
            }
        );

        Collections.sort
        (
    		foundWords,
            new Comparator<Word>() 
            {
        		public int compare(Word word1, Word word2) { return word2.Score - word1.Score; } // highest score first
            }
        );
        
        // show found words by default
        isShowingAllWords = false;
        currentWords = foundWords;
    }

    /**
     * Notifies the list only on an actual switch, so selecting the mode already shown does
     * nothing.
     */
    public void ShowAllWords()
    {
    	if (!isShowingAllWords)
    	{
	    	isShowingAllWords = true;
	    	currentWords = allWords;
	    	notifyDataSetChanged();
    	}
    }
    
    public void ShowFoundWords()
    {
    	if (isShowingAllWords)
    	{
	    	isShowingAllWords = false;
	    	currentWords = foundWords;
	    	notifyDataSetChanged();
    	}
    }
    
	@Override
	public int getCount() { return currentWords.size() + 4; } // +4 for the top blank row, the title row and two blank rows at the bottom

	@Override
	public Object getItem(int i) 
	{
		// Out-of-range indexes are clamped to the first or last word, so an index from scrolling
		// past either end still returns a word; only an empty list returns null.
		if (i < 0) i = 0;
		if (i > currentWords.size()-1) i = currentWords.size()-1;
		if (i < 0) return null;
		return currentWords.get(i);
	}

	@Override
	public long getItemId(int i) { return i; }

	@Override
	public View getView(int index, View convertView, ViewGroup parent) 
	{
		// convertView may be a recycled row, so every branch below sets the score container's
		// visibility instead of relying on the inflated default.
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.vs_everyone_word_item, parent, false);
		}

		TextView vs_everyone_list_item_word = (TextView) convertView.findViewById(R.id.vs_everyone_list_item_word);
		TextView vs_everyone_list_item_score = (TextView) convertView.findViewById(R.id.vs_everyone_list_item_score);
		View vs_everyone_list_item_score_container = convertView.findViewById(R.id.vs_everyone_list_item_score_container);
		
		if (index >= 2)
		{
			// Rows 0 and 1 are the blank and title rows, so word rows start at index 2.
			int pos = index - 2;
			
			if (pos < currentWords.size())
			{
				Word word = currentWords.get(pos);
				
				String letters = word.LettersString.toUpperCase();
		    	
		    	vs_everyone_list_item_word.setText(letters);
		    	vs_everyone_list_item_word.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordTextSize);
		    	vs_everyone_list_item_score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordTextSize);
		    	
		    	// Both cases show the score; played words get the green accent background, the
		    	// others a transparent one.
		    	if (word.IsFoundByBlack)
		    	{
		    		vs_everyone_list_item_score.setText(Integer.toString(word.Score));
			    	vs_everyone_list_item_score_container.setBackgroundColor(accentColor);
		    		vs_everyone_list_item_score_container.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		// for other word
			    	vs_everyone_list_item_score.setText(Integer.toString(word.Score));
			    	vs_everyone_list_item_score_container.setBackgroundColor(Color.TRANSPARENT);
			    	vs_everyone_list_item_score_container.setVisibility(View.VISIBLE);
		    	}
			}
			else
			{
				// blank space at the bottom
				vs_everyone_list_item_word.setText("");
		    	vs_everyone_list_item_score_container.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
	    	vs_everyone_list_item_word.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
	    	vs_everyone_list_item_score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

	    	if (index == 0) 
			{
				// blank space at the top
				vs_everyone_list_item_word.setText("");
		    	vs_everyone_list_item_score_container.setVisibility(View.INVISIBLE);
			}
			else
			{
		    	if (isShowingAllWords) vs_everyone_list_item_word.setText(context.getResources().getString(R.string.VsEveryoneListAllWords));
		    	else vs_everyone_list_item_word.setText(context.getResources().getString(R.string.VsEveryoneListFoundWords));
		    	
		    	if (isShowingAllWords) vs_everyone_list_item_score.setText("(" + Integer.toString(totalWordsAvailable) + ")");
		    	else vs_everyone_list_item_score.setText("(" + Integer.toString(totalWordsFound) + ")");
		    	vs_everyone_list_item_score_container.setBackgroundColor(Color.TRANSPARENT);
		    	vs_everyone_list_item_score_container.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
	@Override
    public boolean areAllItemsEnabled(){ return false; }

    /**
     * Rows are display only and cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int index){ return false; }
}
