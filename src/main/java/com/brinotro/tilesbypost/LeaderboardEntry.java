/*
 * Holds one leaderboard row's rank, name, rating and record, all as display text.
 */
package com.brinotro.tilesbypost;

public class LeaderboardEntry {
	public LeaderboardEntry(String rank, String username, String rating,
			String record) {
		Rank = rank;
		Username = username;
		Rating = rating;
		Record = record;
	}
	
	public String Rank;
	public String Username;
	public String Rating;
	public String Record;
}
