package com.brinotro.tilesbypost;

import java.util.ArrayList;

/**
 * A language whose tiles are given as tables: letter ids are indexes into letters, with the points
 * and the number of tiles in the bag per letter. The dictionary asset is made by make-dictionaries.sh.
 */
abstract class LetterTableTilesLanguage extends TilesLanguage
{
	private final String[] letters;
	private final int[] scores;
	private final int[] tilesInBag;

	LetterTableTilesLanguage(String[] letters, int[] scores, int[] tilesInBag)
	{
		this.letters = letters;
		this.scores = scores;
		this.tilesInBag = tilesInBag;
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
	public int GetScoreForLetterID(int letterID)
	{
		return scores[letterID];
	}

	@Override
	public int GetScoreForLetterString(String letter)
	{
		return scores[GetLetterIDForLetterString(letter)];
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
