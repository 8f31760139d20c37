package com.brinotro.tilesbypost;

import java.util.ArrayList;

/**
 * The French tiles: letter ids are indexes into letters, with points and number of tiles in the bag
 * per letter. The dictionary asset is made by make-dictionaries.sh.
 */
public class TilesLanguageFrench extends TilesLanguage
{
	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "QU", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private static final int[] scores = { 1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 10, 1, 2, 1, 1, 3, 8, 1, 1, 1, 1, 4, 10, 10, 10, 10 };
	private static final int[] tilesInBag = { 9, 2, 2, 3, 15, 2, 2, 2, 8, 1, 1, 5, 3, 6, 6, 2, 1, 6, 6, 6, 6, 2, 1, 1, 1, 1 };

	public TilesLanguageFrench()
	{
		this.dictionaryFileName = "words_fr.txt";
		this.numberOfWordsInLanguage = 322067;
		this.numberOfPrefixesInLanguage = 628086;
	}

	@Override
	public int GetLetterIDForLetterString(String letterString)
	{
		for (int i = 0; i < letters.length; i++)
			if (letters[i].equals(letterString)) return i;
		return -1;
	}

	@Override
	public String GetLetterStringForLetterID(int letterID)
	{
		return letters[letterID];
	}

	@Override
	public int GetScoreForLetterID(int tileID)
	{
		return scores[tileID];
	}

	@Override
	public int GetScoreForLetterString(String letter)
	{
		return scores[GetLetterIDForLetterString(letter)];
	}

	@Override
	public String GetPercentileAnnotation(int percentile)
	{
		// 1er, 2e, 3e ...
		if (percentile == 1) return "er";
		return "e";
	}

	@Override
	public ArrayList<String> GetTilesBag()
	{
		ArrayList<String> bag = new ArrayList<String>();
		for (int i = 0; i < letters.length; i++)
			for (int j = 0; j < tilesInBag[i]; j++)
				bag.add(letters[i]);
		return bag;
	}
}
