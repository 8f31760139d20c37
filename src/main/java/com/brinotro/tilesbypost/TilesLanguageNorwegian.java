package com.brinotro.tilesbypost;

import java.util.ArrayList;

/**
 * The Norwegian tiles: letter ids are indexes into letters, with points and number of tiles in the bag
 * per letter. The dictionary asset is made by make-dictionaries.sh.
 */
public class TilesLanguageNorwegian extends TilesLanguage
{
	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "R", "S", "T", "U", "V", "W", "Y", "Æ", "Ø", "Å" };
	private static final int[] scores = { 1, 4, 10, 1, 1, 2, 2, 3, 1, 4, 2, 1, 2, 1, 2, 4, 1, 1, 1, 4, 4, 8, 6, 6, 5, 4 };
	private static final int[] tilesInBag = { 7, 3, 1, 5, 9, 4, 4, 3, 5, 2, 4, 5, 3, 6, 4, 2, 6, 6, 6, 3, 3, 1, 1, 1, 2, 2 };

	public TilesLanguageNorwegian()
	{
		this.dictionaryFileName = "words_nb.txt";
		this.numberOfWordsInLanguage = 733289;
		this.numberOfPrefixesInLanguage = 1398201;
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
		// 1., 2., 3. ...
		return ".";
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
