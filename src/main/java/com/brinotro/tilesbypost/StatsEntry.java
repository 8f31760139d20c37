/*
 * Holds one finished game for the stats screens, with date and rating also preformatted as display
 * strings; toString joins the fields with @ and writes the date as milliseconds.
 */
package com.brinotro.tilesbypost;

import java.util.Date;

public class StatsEntry
{
	public int GameID;
	public Date Date;
	public String DateString;
	public String Opponent;
	public String Result;
	public int Rating;
	public String RatingString;
	
	public StatsEntry(int gameID, Date date, String opponent, String result, int rating)
	{
		GameID = gameID;
		Date = date;
		// Date counts years from 1900 and months from 0, so 15 March 2021 becomes 2021/3/15,
		// without zero padding.
		DateString = String.format("%s/%s/%s", date.getYear() + 1900, date.getMonth() + 1, date.getDate());
		
		Opponent = opponent;
		Result = result;
		Rating = rating;
		RatingString = String.format("%s", rating);
	}
	
	public String toString()
	{
		return GameID + "@" + Date.getTime() + "@" + Opponent + "@" + Result + "@" + RatingString + "@";
	}
}
