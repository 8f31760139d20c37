package com.brinotro.tilesbypost;

/**
 * The Spanish tiles: letters, with their points and number of tiles in the bag.
 */
public class TilesLanguageSpanish extends LetterTableTilesLanguage
{
	public TilesLanguageSpanish()
	{
		super(new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "L", "M", "N", "Ñ", "O", "P", "QU", "R", "S", "T", "U", "V", "X", "Y", "Z" },
			new int[] { 1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 1, 3, 1, 8, 1, 3, 5, 1, 1, 1, 1, 4, 8, 4, 10 },
			new int[] { 12, 2, 4, 5, 12, 1, 2, 2, 6, 1, 4, 2, 5, 1, 9, 2, 1, 5, 6, 4, 5, 1, 1, 1, 1 });
		this.dictionaryFileName = "words_es.txt";
		this.numberOfWordsInLanguage = 85498;
		this.numberOfPrefixesInLanguage = 236293;
	}

	@Override
	public String GetPercentileAnnotation(int percentile)
	{
		// 1º, 2º, 3º ...
		return "º";
	}
}
