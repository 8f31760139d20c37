package com.brinotro.tilesbypost;

/**
 * The English tiles: letters, with their points and number of tiles in the bag.
 */
public class TilesLanguageEnglish extends LetterTableTilesLanguage
{
	public TilesLanguageEnglish()
	{
		super(new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "QU", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" },
			new int[] { 1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3, 1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10 },
			new int[] { 9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1 });
		this.dictionaryFileName = "words_en.txt";
		this.numberOfWordsInLanguage = 63883;
		this.numberOfPrefixesInLanguage = 145091;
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
}
