package com.brinotro.tilesbypost;

import java.util.Comparator;

public class StatsEntryComparator implements Comparator<StatsEntry>
{
	public int compare(StatsEntry lhs, StatsEntry rhs)
	{
		// Order by latest to earliest.
		return rhs.Date.compareTo(lhs.Date);
	}
}
