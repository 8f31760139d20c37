/*
 * A word formed on the tile grid, holding its score parts, which players found it and the grid
 * cells of its letters. Two words are equal when their letters match ignoring case and their
 * scores match.
 */
package com.brinotro.tilesbypost;

import java.util.ArrayList;
import java.util.Locale;

public class Word
{
	public boolean IsFoundByBlack;
	public boolean IsFoundByWhite;
	public String LettersString;
	public int Score;
	public int ScoreTilePoints;
	public int ScoreTileCountBonus;
	public int ScoreMultiplier = 1;
	// grid positions of the word's letters
	public ArrayList<Integer> GridIndicies;
	
	public Word() 
	{
		GridIndicies = new ArrayList<Integer>();
	}
	
	@Override
	public int hashCode() 
	{
		final int PRIME = 53;
		int result = 3;
		// Upper-cased, as equals ignores case.
		result = PRIME * result + ((LettersString == null) ? 0 : LettersString.toUpperCase(Locale.ROOT).hashCode());
		result = PRIME * result + Score;
	    return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
    	// An object of any other class, subclasses included, is never equal.
    	if (obj == null) return false;
	    if (getClass() != obj.getClass()) return false;
	    final Word other = (Word) obj;
	    if (LettersString == null) 
	    {
	    	if (other.LettersString != null) return false;
	    }
	    else if (!LettersString.equalsIgnoreCase(other.LettersString)) return false;
	    if (Score != other.Score) return false;
	    return true;
	}
}
