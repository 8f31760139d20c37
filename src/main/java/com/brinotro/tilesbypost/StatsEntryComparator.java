package com.brinotro.tilesbypost;

import java.util.Comparator;

public class StatsEntryComparator implements Comparator<StatsEntry>
{
	public int compare(StatsEntry a1, StatsEntry a2)
	{
		// Order by latest to earliest.
		return a2.Date.compareTo(a1.Date);
	}
}
