package com.brinotro.tilesbypost;

/**
 * The French tiles: letters, with their points and number of tiles in the bag.
 */
public class TilesLanguageFrench extends LetterTableTilesLanguage
{
	public TilesLanguageFrench()
	{
		super(new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "QU", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" },
			new int[] { 1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 10, 1, 2, 1, 1, 3, 8, 1, 1, 1, 1, 4, 10, 10, 10, 10 },
			new int[] { 9, 2, 2, 3, 15, 2, 2, 2, 8, 1, 1, 5, 3, 6, 6, 2, 1, 6, 6, 6, 6, 2, 1, 1, 1, 1 });
		this.dictionaryFileName = "words_fr.txt";
		this.numberOfWordsInLanguage = 322067;
		this.numberOfPrefixesInLanguage = 628086;
	}

	@Override
	public String GetPercentileAnnotation(int percentile)
	{
		// 1er, 2e, 3e ...
		if (percentile == 1) return "er";
		return "e";
	}
}
