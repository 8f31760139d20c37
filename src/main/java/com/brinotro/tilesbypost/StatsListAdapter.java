/*
 * Builds one stats_row view per StatsEntry and fills in date, opponent, result and rating text.
 * Rows are display-only, because every item reports itself disabled.
 */
package com.brinotro.tilesbypost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StatsListAdapter extends ArrayAdapter<StatsEntry>
{
	private ArrayList<StatsEntry> entries;

	public StatsListAdapter(Context context, int textViewResourceId, ArrayList<StatsEntry> items)
	{
		super(context, textViewResourceId, items);
		this.entries = items;
	}
	
	/**
	 * Both overrides return false, so no row can be selected or clicked.
	 */
	public boolean areAllItemsEnabled()
	{
	    return false;
	}

	public boolean isEnabled(int position)
	{
	    return false;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// A recycled row is reused and only its texts are overwritten; a new row is inflated only
		// when none is passed in.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.stats_row, null);
		}
		
		// A null entry leaves the row's previous texts in place.
		StatsEntry entry = entries.get(position);
		if (entry != null)
		{
			TextView dateTextView = (TextView)v.findViewById(R.id.statsrowDate);
			dateTextView.setText(entry.DateString);
			
			TextView opponentTextView = (TextView)v.findViewById(R.id.statsrowOpponent);
			opponentTextView.setText(entry.Opponent);
			
			TextView resultTextView = (TextView)v.findViewById(R.id.statsrowResult);
			resultTextView.setText(entry.Result);
			
			TextView ratingTextView = (TextView)v.findViewById(R.id.statsrowRating);
			ratingTextView.setText(entry.RatingString);
		}
		return v;
	}
}
