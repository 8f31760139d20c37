package com.brinotro.tilesbypost;

import java.util.ArrayList;

/**
 * The English tiles: letter ids are indexes into letters, with points and number of tiles in the bag
 * per letter. The dictionary asset is made by make-dictionaries.sh.
 */
public class TilesLanguageEnglish extends TilesLanguage
{
	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "QU", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private static final int[] scores = { 1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10 };
	private static final int[] tilesInBag = { 9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1 };

	public TilesLanguageEnglish()
	{
		this.dictionaryFileName = "words_en.txt";
		this.numberOfWordsInLanguage = 63883;
		this.numberOfPrefixesInLanguage = 145091;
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
		// 1st, 2nd, 3rd, 4th ... 11th, 12th, 13th ... 21st, 22nd, 23rd
		if (percentile % 100 >= 11 && percentile % 100 <= 13) return "th";
		if (percentile % 10 == 1) return "st";
		if (percentile % 10 == 2) return "nd";
		if (percentile % 10 == 3) return "rd";
		return "th";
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
