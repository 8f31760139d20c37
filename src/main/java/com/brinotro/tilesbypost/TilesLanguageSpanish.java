package com.brinotro.tilesbypost;

import java.util.ArrayList;

/**
 * The Spanish tiles: letter ids are indexes into letters, with points and number of tiles in the bag
 * per letter. The dictionary asset is made by make-dictionaries.sh.
 */
public class TilesLanguageSpanish extends TilesLanguage
{
	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "L", "M", "N", "Ñ", "O", "P", "QU", "R", "S", "T", "U", "V", "X", "Y", "Z" };
	private static final int[] scores = { 1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 1, 3, 1, 8, 1, 3, 5, 1, 1, 1, 1, 4, 8, 4, 10 };
	private static final int[] tilesInBag = { 12, 2, 4, 5, 12, 1, 2, 2, 6, 1, 4, 2, 5, 1, 9, 2, 1, 5, 6, 4, 5, 1, 1, 1, 1 };

	public TilesLanguageSpanish()
	{
		this.dictionaryFileName = "words_es.txt";
		this.numberOfWordsInLanguage = 85498;
		this.numberOfPrefixesInLanguage = 236293;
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
		// 1º, 2º, 3º ...
		return "º";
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
