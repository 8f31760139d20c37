/*
 * Holds one past game against an opponent for the list and graph.
 */
package com.brinotro.tilesbypost;

import java.util.Date;

public class HeadToHeadEntry {
	public Date GameDate;
	
	public int OpponentScore;
	public int UserScore;
	
	public String Result;
	
	public float AvgPointDiff;
}
