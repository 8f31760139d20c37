/*
 * Holds word-search totals: points available and count of good words.
 */
package com.brinotro.tilesbypost;

public class FindAllWordsResult
{
	public int totalPointsAvailable;
	public int goodWordCount;
}
