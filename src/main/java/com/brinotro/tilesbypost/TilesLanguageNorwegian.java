/*
 * Supplies the Norwegian tables to LetterTableTilesLanguage: 26 letters, Æ, Ø and Å among them and
 * Q, X and Z left out, with their points and bag counts by index. It also sets the dictionary
 * asset name and the word and prefix counts.
 */
package com.brinotro.tilesbypost;

/**
 * The Norwegian tiles: letters, with their points and number of tiles in the bag.
 */
public class TilesLanguageNorwegian extends LetterTableTilesLanguage
{
	public TilesLanguageNorwegian()
	{
		// The arrays line up by index. For example, Æ at index 23 scores 6 and has 1 tile in the
		// bag.
		super(new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "R", "S", "T", "U", "V", "W", "Y", "Æ", "Ø", "Å" },
			new int[] { 1, 4, 10, 1, 1, 2, 2, 3, 1, 4, 2, 1, 2, 1, 2, 4, 1, 1, 1, 4, 4, 8, 6, 6, 5, 4 },
			new int[] { 7, 3, 1, 5, 9, 4, 4, 3, 5, 2, 4, 5, 3, 6, 4, 2, 6, 6, 6, 3, 3, 1, 1, 1, 2, 2 });
		this.dictionaryFileName = "words_nb.txt";
		this.numberOfWordsInLanguage = 733289;
		this.numberOfPrefixesInLanguage = 1398201;
	}

	/**
	 * Every percentile gets ".".
	 */
	@Override
	public String GetPercentileAnnotation(int percentile)
	{
		// 1., 2., 3. ...
		return ".";
	}
}
