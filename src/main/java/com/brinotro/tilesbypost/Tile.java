/*
 * Holds the data for one board tile: its grid position, letter identity, language, point value and
 * score modifier.
 */
package com.brinotro.tilesbypost;

public class Tile
{
    public enum TileScoreModifier
    {
        None,
        DoubleLetter,
        DoubleWord
    }

    public int Column;
    public int Row;
    public int GridIndex;
    public int LetterID;
    public String LetterString;
    public int LanguageID;
    public int Points;
    public TileScoreModifier ScoreModifier;
}
